package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ams-install and ams-update through the host installer (the proxy downloads and checks the suite,
 * the stand-in device stores it), from sample suites served from files and over HTTP.
 */
public class InstallTest {
    /**
     * A class rule, so one folder holds the suites, the device root and the proxy storage for
     * every test, and it is deleted only after stop has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SampleSuites suites;
    private static ProxyProcess device;
    private static ProxyProcess proxy;
    private static Cli cli;
    /**
     * The proxy's -storageRoot; temporaryJarGoesToStorageRoot expects it to hold no files once an
     * install is done.
     */
    private static File storage;

    @BeforeClass
    public static void start() throws Exception {
        // Started first, so the HTTP server is already serving when the first install runs.
        suites = new SampleSuites(tmp.newFolder("suites"));
        // The same port goes to the device as -port and to the proxy as -socketPort, which is how
        // the two find each other.
        String port = String.valueOf(freePort());
        int cliPort = freePort();
        // The device root is tmp/device; updateLockRefusesInstallOnly edits files under its suites
        // folder.
        device = device("-port", port, "-root", tmp.newFolder("device").getPath());
        storage = tmp.newFolder("storage");
        proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort), "-storageRoot", storage.getPath());
        // The Cli connects only after the proxy has printed "is ready". If that never comes, the
        // failure message carries the proxy's output.
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        cli = new Cli(cliPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closed in reverse order of start: the Cli before the proxy it talks to, and the proxy
        // before the device, with the HTTP server last.
        cli.close();
        proxy.close();
        device.close();
        suites.close();
    }

    @Test(timeout = 60000)
    public void installFromFileJad() throws Exception {
        // sizeError 0 keeps the JAD's MIDlet-Jar-Size equal to the real JAR length.
        suites.suite("file", "FileApp", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.fileUrl("file/app.jad")));
        // The listed line ends with the suite name, the vendor Acme that SampleSuites always
        // writes, and the STOPPED state.
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".FileApp|Acme,STOPPED")));
    }

    /** The temporary JAR is written under the proxy's -storageRoot and removed after the install. */
    @Test(timeout = 60000)
    public void temporaryJarGoesToStorageRoot() throws Exception {
        suites.suite("root", "RootApp", "1.0", 0);
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            // Registered before the install, because files created before registration would raise
            // no event.
            storage.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.fileUrl("root/app.jad")));
            WatchKey key = watcher.poll(10, TimeUnit.SECONDS);
            assertNotNull(key);
            // The event only has to name a file ending in j.tmp; any other creations in the same
            // key are ignored.
            assertTrue(key.pollEvents().stream().anyMatch(e -> e.context().toString().endsWith("j.tmp")));
        }
        // Checked after the watch closes: the directory must be empty, so the temporary JAR was
        // removed again.
        assertEquals(0, storage.list().length);
    }

    @Test(timeout = 60000)
    public void installFromHttpJad() throws Exception {
        suites.suite("http", "HttpApp", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("http/app.jad")));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".HttpApp|Acme,STOPPED")));
    }

    @Test(timeout = 60000)
    public void jarSizeMismatchIsRefused() throws Exception {
        // sizeError 1 makes the JAD claim one byte more than the JAR has; for a 500-byte JAR, the
        // JAD would say 501.
        suites.suite("size", "SizeApp", "1.0", 1);
        assertTrue(cli.last("ams-install " + suites.url("size/app.jad")).startsWith("<<ams-install,FAIL,JAR_SIZE_MISMATCH,"));
        // A refused install must leave nothing behind in the list.
        assertFalse(cli.run("ams-list").stream().anyMatch(l -> l.contains("SizeApp")));
    }

    @Test(timeout = 60000)
    public void authReachesServerThatAsksForIt() throws Exception {
        suites.suite("secure", "SecureApp", "1.0", 0);
        // Without credentials, the BasicAuthenticator on /secure/ rejects the request, so the
        // install fails.
        assertTrue(cli.last("ams-install " + suites.url("secure/app.jad")).startsWith("<<ams-install,FAIL,"));
        // auth=u:p matches the credentials checkCredentials accepts.
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("secure/app.jad") + " auth=u:p"));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".SecureApp|Acme,STOPPED")));
        // the credentials stay with their host
        suites.suite("secure/other", "OtherSecureApp", "1.0", 0);
        assertTrue(cli.last("ams-install " + suites.url("secure/other/app.jad").replace("127.0.0.1", "localhost")).startsWith("<<ams-install,FAIL,"));
    }

    @Test(timeout = 60000)
    public void updateReinstallsFromDownloadUrl() throws Exception {
        suites.suite("update", "UpdateApp", "1.0", 0);
        // The reply is not checked here; the index lookup below fails if the install did not
        // happen.
        cli.run("ams-install " + suites.url("update/app.jad"));
        String index = index(cli, "UpdateApp");
        assertEquals("<<ams-update,OK,Install success", cli.last("ams-update " + index));
        // One JAR download from the install plus one from the update gives 2, so the update really
        // fetched the JAR again.
        assertEquals(2, (int) suites.hits.get("/update/app.jar"));
        // The suite keeps its index, so the update replaced it in place rather than adding a
        // second entry.
        assertEquals(index, index(cli, "UpdateApp"));
    }

    /** The update lock (denied action 4) refuses a new install but not an update. */
    @Test(timeout = 60000)
    public void updateLockRefusesInstallOnly() throws Exception {
        suites.suite("lock", "LockApp", "1.0", 0);
        cli.run("ams-install " + suites.url("lock/app.jad"));
        for (File dir : new File(tmp.getRoot(), "device/suites").listFiles()) {
            // Finds the device's folder for this suite by the name line in its suite.properties.
            // If no folder matches, nothing is written and the next assertion fails.
            if (new String(Files.readAllBytes(new File(dir, "suite.properties").toPath()), StandardCharsets.ISO_8859_1).contains("name=LockApp")) {
                // Appends to, rather than replaces, the install.properties the device wrote, so
                // its other entries stay.
                Files.write(new File(dir, "install.properties").toPath(), "deniedActions=4\n".getBytes(StandardCharsets.ISO_8859_1),
                        StandardOpenOption.APPEND);
            }
        }
        // Installing the same suite again now hits the lock.
        assertTrue(cli.last("ams-install " + suites.url("lock/app.jad")).startsWith("<<ams-install,FAIL,JAR_IS_LOCKED,"));
        assertEquals("<<ams-update,OK,Install success", cli.last("ams-update " + index(cli, "LockApp")));
    }

    /** Without a JAD the manifest alone describes the suite, and it must be there. */
    @Test(timeout = 60000)
    public void jarWithoutJadNeedsManifest() throws Exception {
        suites.suite("jar", "JarApp", "1.0", 0);
        // The URL names the JAR itself, so no JAD is involved.
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("jar/app.jar")));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".JarApp|Acme,STOPPED")));
        ByteArrayOutputStream bare = new ByteArrayOutputStream();
        // Built without a Manifest argument, so the JAR holds one empty class entry and no
        // manifest.
        try (JarOutputStream out = new JarOutputStream(bare)) {
            out.putNextEntry(new JarEntry("app/Main.class"));
        }
        Files.write(new File(suites.root, "jar/bare.jar").toPath(), bare.toByteArray());
        assertTrue(cli.last("ams-install " + suites.url("jar/bare.jar")).startsWith("<<ams-install,FAIL,CORRUPT_JAR,"));
    }

    /** A JAR served as another media type (here application/zip) is not taken. */
    @Test(timeout = 60000)
    public void jarOfAnotherMediaTypeIsRefused() throws Exception {
        suites.suite("zip", "ZipApp", "1.0", 0);
        // Same bytes as app.jar; the server labels a .zip path application/zip, so only the media
        // type differs.
        Files.copy(new File(suites.root, "zip/app.jar").toPath(), new File(suites.root, "zip/app.zip").toPath());
        assertTrue(cli.last("ams-install " + suites.url("zip/app.zip")).startsWith("<<ams-install,FAIL,INVALID_JAR_TYPE,"));
        assertFalse(cli.run("ams-list").stream().anyMatch(l -> l.contains("ZipApp")));
    }

    @Test(timeout = 60000)
    public void versionMissingOrMalformedIsNamed() throws Exception {
        // A null version makes write leave MIDlet-Version out of both JAD and manifest.
        suites.suite("nover", "NoVersion", null, 0);
        suites.suite("badver", "BadVersion", "1.x", 0);
        assertTrue(cli.last("ams-install " + suites.url("nover/app.jad")).startsWith("<<ams-install,FAIL,MISSING_VERSION,"));
        assertTrue(cli.last("ams-install " + suites.url("badver/app.jad")).startsWith("<<ams-install,FAIL,INVALID_VERSION,"));
    }

    @Test(timeout = 60000)
    public void missingJarUrlIsNamed() throws Exception {
        suites.suite("nourl", "NoUrl", "1.0", 0);
        File jad = new File(suites.root, "nourl/app.jad");
        String text = new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8);
        // Removes the exact line that write appends to the JAD. If the text differed, replace
        // would change nothing and the install would not fail as expected.
        Files.write(jad.toPath(), text.replace("MIDlet-Jar-URL: app.jar\n", "").getBytes(StandardCharsets.UTF_8));
        assertTrue(cli.last("ams-install " + suites.url("nourl/app.jad")).startsWith("<<ams-install,FAIL,MISSING_JAR_URL,"));
    }

    /** A standard dependency may leave its vendor empty. */
    @Test(timeout = 60000)
    public void standardDependencyWithoutVendorResolves() throws Exception {
        // The extra attribute lands in both JAD and manifest; the empty field after CLDC is the
        // vendor left out.
        suites.write("std", "MIDlet-", "StdDep", "1.0", 0, "MIDlet-Dependency-1: standard;required;CLDC;;8.0");
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("std/app.jad")));
    }

    /**
     * An imported service binds to the suite's own provider or to a stored one, for a MIDlet suite
     * and for a LIBlet; a required one nobody provides is refused.
     */
    @Test(timeout = 60000)
    public void importedServicesBindToProviders() throws Exception {
        // The second extra has no ": ", so it becomes a JAR entry listing app.Provider, making the
        // suite its own provider of x.Own.
        suites.write("own", "MIDlet-", "OwnService", "1.0", 0, "MIDlet-Dependency-1: service;required;x.Own;;",
                "META-INF/services/x.Own");
        // This LIBlet has no x.Own entry of its own, so it relies on OwnService, which must be
        // installed first.
        suites.write("lib", "LIBlet-", "ServiceLib", "1.0", 0, "LIBlet-Dependency-1: service;required;x.Own;;");
        // Nothing installed or packaged provides x.None.
        suites.write("none", "MIDlet-", "NoService", "1.0", 0, "MIDlet-Dependency-1: service;required;x.None;;");
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("own/app.jad")));
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("lib/app.jad")));
        // The full reply is compared, so the reason code and the unbound service name must appear
        // exactly.
        assertEquals("<<ams-install,FAIL,INVALID_PACKAGING,Invalid JAD Exception, reason: 87 (INVALID_PACKAGING), "
                + "message: Reason = 87, extra data: x.None", cli.last("ams-install " + suites.url("none/app.jad")));
    }

    /** The ams-list index of the suite of this name. */
    static String index(Cli cli, String name) throws IOException {
        List<String> list = cli.run("ams-list");
        for (String line : list) {
            if (line.contains("." + name + "|")) {
                // The index lies between the "<<ams-list," prefix and the first dot. For
                // "<<ams-list,3.UpdateApp|Acme,STOPPED" this yields "3".
                return line.substring("<<ams-list,".length(), line.indexOf('.'));
            }
        }
        // Listing every line in the error shows what the device actually holds.
        throw new AssertionError(name + " not in " + list);
    }
}
