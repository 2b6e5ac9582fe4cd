package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ams-install and ams-update through the host installer (the proxy downloads and checks the suite,
 * the stand-in device stores it), from sample suites made here and served from files and over
 * HTTP on 127.0.0.1 ({@code /secure/} asks for basic auth u:p).
 */
public class InstallTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File suites;
    static HttpServer http;
    /** Requests the HTTP server had, by path. */
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private static ProxyProcess device;
    private static ProxyProcess proxy;
    private static Cli cli;

    @BeforeClass
    public static void start() throws Exception {
        suites = tmp.newFolder("suites");
        http = serve(suites);
        String port = String.valueOf(freePort());
        int cliPort = freePort();
        device = device("-port", port, "-root", tmp.newFolder("device").getPath());
        proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort));
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        cli = new Cli(cliPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        cli.close();
        proxy.close();
        device.close();
        http.stop(0);
    }

    @Test(timeout = 60000)
    public void installFromFileJad() throws Exception {
        File jad = suite("file", "FileApp", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + fileUrl(jad)));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".FileApp|Acme,STOPPED")));
    }

    @Test(timeout = 60000)
    public void installFromHttpJad() throws Exception {
        suite("http", "HttpApp", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + url("http/app.jad")));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".HttpApp|Acme,STOPPED")));
    }

    @Test(timeout = 60000)
    public void jarSizeMismatchIsRefused() throws Exception {
        suite("size", "SizeApp", "1.0", 1);
        assertTrue(cli.last("ams-install " + url("size/app.jad")).startsWith("<<ams-install,FAIL,JAR_SIZE_MISMATCH,"));
        assertFalse(cli.run("ams-list").stream().anyMatch(l -> l.contains("SizeApp")));
    }

    @Test(timeout = 60000)
    public void authReachesServerThatAsksForIt() throws Exception {
        suite("secure", "SecureApp", "1.0", 0);
        assertTrue(cli.last("ams-install " + url("secure/app.jad")).startsWith("<<ams-install,FAIL,"));
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + url("secure/app.jad") + " auth=u:p"));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".SecureApp|Acme,STOPPED")));
    }

    @Test(timeout = 60000)
    public void updateReinstallsFromDownloadUrl() throws Exception {
        suite("update", "UpdateApp", "1.0", 0);
        cli.run("ams-install " + url("update/app.jad"));
        String index = index(cli, "UpdateApp");
        assertEquals("<<ams-update,OK,Install success", cli.last("ams-update " + index));
        assertEquals(2, (int) hits.get("/update/app.jar"));
        assertEquals(index, index(cli, "UpdateApp"));
    }

    /** The update lock (denied action 4) refuses a new install but not an update. */
    @Test(timeout = 60000)
    public void updateLockRefusesInstallOnly() throws Exception {
        suite("lock", "LockApp", "1.0", 0);
        cli.run("ams-install " + url("lock/app.jad"));
        String index = index(cli, "LockApp");
        File[] dirs = new File(tmp.getRoot(), "device/suites").listFiles();
        for (File dir : dirs) {
            if (new String(Files.readAllBytes(new File(dir, "suite.properties").toPath()), StandardCharsets.ISO_8859_1).contains("name=LockApp")) {
                Files.write(new File(dir, "install.properties").toPath(), "deniedActions=4\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        assertTrue(cli.last("ams-install " + url("lock/app.jad")).startsWith("<<ams-install,FAIL,JAR_IS_LOCKED,"));
        assertEquals("<<ams-update,OK,Install success", cli.last("ams-update " + index));
    }

    /** Without a JAD the manifest alone describes the suite, and it must be there. */
    @Test(timeout = 60000)
    public void jarWithoutJadNeedsManifest() throws Exception {
        suite("jar", "JarApp", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + url("jar/app.jar")));
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".JarApp|Acme,STOPPED")));
        ByteArrayOutputStream bare = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bare)) {
            out.putNextEntry(new JarEntry("app/Main.class"));
        }
        Files.write(new File(suites, "jar/bare.jar").toPath(), bare.toByteArray());
        assertTrue(cli.last("ams-install " + url("jar/bare.jar")).startsWith("<<ams-install,FAIL,CORRUPT_JAR,"));
    }

    @Test(timeout = 60000)
    public void versionMissingOrMalformedIsNamed() throws Exception {
        suite("nover", "NoVersion", null, 0);
        suite("badver", "BadVersion", "1.x", 0);
        assertTrue(cli.last("ams-install " + url("nover/app.jad")).startsWith("<<ams-install,FAIL,MISSING_VERSION,"));
        assertTrue(cli.last("ams-install " + url("badver/app.jad")).startsWith("<<ams-install,FAIL,INVALID_VERSION,"));
    }

    /** The ams-list index of the suite of this name. */
    static String index(Cli cli, String name) throws IOException {
        List<String> list = cli.run("ams-list");
        for (String line : list) {
            if (line.contains("." + name + "|")) {
                return line.substring("<<ams-list,".length(), line.indexOf('.'));
            }
        }
        throw new AssertionError(name + " not in " + list);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + path;
    }

    static String fileUrl(File file) {
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Writes {@code <suites>/<dir>/app.jar} (manifest, one class) and {@code app.jad} describing
     * it, its MIDlet-Jar-Size off by sizeError; no MIDlet-Version when version is null.
     *
     * @return the JAD
     */
    static File suite(String dir, String name, String version, int sizeError) throws IOException {
        File d = new File(suites, dir);
        d.mkdirs();
        Manifest manifest = new Manifest();
        Attributes a = manifest.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("MIDlet-Name", name);
        a.putValue("MIDlet-Vendor", "Acme");
        if (version != null) {
            a.putValue("MIDlet-Version", version);
        }
        a.putValue("MIDlet-1", name + ",,app.Main");
        a.putValue("MicroEdition-Profile", "MEEP-8.0");
        a.putValue("MicroEdition-Configuration", "CLDC-1.8");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            out.putNextEntry(new JarEntry("app/Main.class"));
            out.write(new byte[]{(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe});
        }
        Files.write(new File(d, "app.jar").toPath(), jar.toByteArray());
        StringBuilder jad = new StringBuilder();
        for (Map.Entry<Object, Object> e : a.entrySet()) {
            if (!e.getKey().equals(Attributes.Name.MANIFEST_VERSION)) {
                jad.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        jad.append("MIDlet-Jar-URL: app.jar\nMIDlet-Jar-Size: ").append(jar.size() + sizeError).append('\n');
        File file = new File(d, "app.jad");
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Serves the folder on 127.0.0.1 (a free port); paths under /secure/ need basic auth u:p.
     */
    static HttpServer serve(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", InstallTest::send);
        server.createContext("/secure/", InstallTest::send).setAuthenticator(new BasicAuthenticator("apps") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("u") && password.equals("p");
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        File file = new File(suites, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor" : "application/java-archive");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
