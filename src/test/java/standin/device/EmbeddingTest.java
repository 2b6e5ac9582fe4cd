package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy as a library (the README's example and an IDE's calls, proxy.jar first on the class
 * path) against the stand-in device: suites, resource info, network monitor, profiler, i3 tests;
 * and a device of the earlier 8.1 release, whose proxy jar is not here.
 */
public class EmbeddingTest {
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A program started with proxy.jar first on the class path, then the build's classes (the example, the tests). */
    private static ProxyProcess embedding(String main, String... args) throws Exception {
        // proxy.jar comes first on the class path, then the build classes. Arguments are joined
        // and re-split on spaces after a free " -cliport N" is appended, so each client gets its
        // own CLI port but no argument may contain a space: ("heap", "-socketPort", "5000")
        // becomes heap -socketPort 5000 -cliport N.
        String dir = ProxyProcess.DIR;
        return ProxyProcess.start(Arrays.asList(JAVA, "-cp", String.join(File.pathSeparator, dir + "/proxy.jar", dir + "/classes",
                dir + "/test-classes"), main), String.join(" ", args).concat(" -cliport " + freePort()).split(" "));
    }

    @Test
    public void exampleListsSuitesAndReceivesHeapNetworkEventAndProfile() throws Exception {
        File root = tmp.newFolder();
        new File(root, "suites").mkdirs();
        // These JAD attributes are what the example must print back as "Suite: Game 1.0.2 by
        // Acme".
        Files.write(new File(root, "suites/game.jad").toPath(), Arrays.asList("MIDlet-Name: Game", "MIDlet-Vendor: Acme",
                "MIDlet-Version: 1.0.2", "MIDlet-Jar-Size: 2048", "MIDlet-1: Game, , com.acme.GameMIDlet"));
        File page = tmp.newFile("page.txt");
        Files.write(page.toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
        String port = String.valueOf(freePort());
        // The argument after "--" is a "!net" line for page.txt's file URI, which gives the
        // network monitor an event to report.
        try (ProxyProcess device = device("-port", port, "-root", root.getPath(), "-vm", "cpu", "--", "!net " + page.toURI());
             ProxyProcess example = embedding("EmbeddingExample", "-socketPort", port, "-configs", "stubs/configs")) {
            assertEquals(example.output(), Integer.valueOf(0), example.exit(30));
            String out = example.output();
            assertTrue(out, out.contains("Suite: Game 1.0.2 by Acme"));
            // The heap use must be a positive number and the limit exactly 65536 bytes.
            assertTrue(out, out.matches("(?s).*Heap: [1-9]\\d* of 65536 bytes used.*"));
            assertTrue(out, out.contains("md = 1, connectionType = 0, commandType = 1, i1 = 6, i2 = 0"));
            // The CPU profiler must report FINISHED for task 1, followed somewhere later by a
            // profile with a positive call count.
            assertTrue(out, out.matches("(?s).*Profiler: CPU FINISHED, task 1\n.*Profile: .* calls [1-9]\\d* methods.*"));
            assertTrue(out, out.contains("Proxy status: SHUTDOWN"));
        }
    }

    @Test
    public void resourceRequestWithoutListenerIsNotSent() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port);
             ProxyProcess ide = embedding("standin.device.IdeClient", "heap", "-socketPort", port)) {
            assertEquals(ide.output(), Integer.valueOf(0), ide.exit(30));
            String out = ide.output();
            // Only the second, real listener prints the "heap" line; both values must be positive.
            assertTrue(out, out.matches("(?s).*heap [1-9]\\d* of [1-9]\\d*.*"));
            // The request made with a null listener must not produce the missing-listener message.
            assertFalse(out, out.contains("resource info listener not found"));
        }
    }

    @Test
    public void i3TestRunsOnTheDeviceAndCancels() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port);
             ProxyProcess ide = embedding("standin.device.IdeClient", "i3", "standin.device.I3TestHandler$SerializerTest", "-socketPort", port)) {
            assertEquals(ide.output(), Integer.valueOf(0), ide.exit(30));
            String out = ide.output();
            // contains checks that each status line is present, not the order in which they came.
            assertTrue(out, out.contains("i3 status 3"));
            assertTrue(out, out.contains("I3 test standin.device.I3TestHandler$SerializerTest: passed"));
            assertTrue(out, out.contains("i3 status 4"));
            assertTrue(out, out.contains("i3 cancel sent"));
        }
    }

    @Test
    public void unknownI3TestIsAnInvalidParameter() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port);
             ProxyProcess ide = embedding("standin.device.IdeClient", "i3", "no.such.Test", "-socketPort", port)) {
            assertEquals(ide.output(), Integer.valueOf(0), ide.exit(30));
            // An unknown test class must get status 2 back.
            assertTrue(ide.output(), ide.output().contains("i3 status 2"));
        }
    }

    @Test
    public void device81IsReportedAndTheProxyGoesOn() throws Exception {
        String port = String.valueOf(freePort());
        int cliPort = freePort();
        try (ProxyProcess device = device("-port", port, "-v81");
             ProxyProcess proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort))) {
            assertTrue(proxy.output(), proxy.waitFor("The proxy for 8.1 devices is missing: ", 20));
            // File builds the expected jar path with the platform's separator, as the proxy prints
            // it.
            assertTrue(proxy.output(), proxy.waitFor(new File(ProxyProcess.DIR, "proxies/proxy_8.1.jar").getPath(), 1));
            // it tries again, and its command line still answers
            assertTrue(proxy.output(), proxy.waitFor("Reading the handshake packet", 10));
            try (Cli cli = new Cli(cliPort)) {
                List<String> answer = cli.run("device-list");
                // Only the last answer line is compared; no device is counted because the 8.1
                // device was not taken on.
                assertEquals(answer.toString(), "<<device-list,OK,0 devices are connected", answer.get(answer.size() - 1));
            }
        }
    }

    @Test
    public void laterReleaseWithMinor1IsNotTakenFor81() throws Exception {
        String port = String.valueOf(freePort());
        // 9.1 has minor version 1 but a different major, so the proxy must become ready and never
        // refer to the 8.1 jar.
        try (ProxyProcess device = device("-port", port, "-version", "9.1");
             ProxyProcess proxy = proxy("-socketPort", port)) {
            assertTrue(proxy.output(), proxy.waitFor("is ready", 20));
            assertFalse(proxy.output(), proxy.output().contains("proxy_8.1.jar"));
        }
    }
}
