package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * jdb debugging the program on the (stand-in) device through the proxy's debugger port.
 */
public class DebuggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * jdb is taken from java.home so it matches the running JDK, and the SocketAttach connector
     * connects it to the proxy's debugger port on localhost.
     */
    private static ProxyProcess jdb(String port) throws Exception {
        return ProxyProcess.start(Arrays.asList(System.getProperty("java.home") + "/bin/jdb",
                "-connect", "com.sun.jdi.SocketAttach:hostname=localhost,port=" + port));
    }

    /**
     * jdb attaches, lists threads and classes, stops in the sample program and prints a local; after
     * it quits the proxy keeps running and a new jdb attaches.
     */
    @Test(timeout = 90000)
    public void jdbBreaksInTheDeviceProgram() throws Exception {
        String port = String.valueOf(freePort());
        // Two separate ports are used: one links device and proxy, the other is where the proxy
        // listens for jdb.
        String jdbPort = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-debug");
             ProxyProcess proxy = proxy("-socketPort", port, "-jdbport", jdbPort, "-kdpcp", tmp.getRoot().getPath())) {
            // jdb is started only after this line appears, so that its attach finds the proxy
            // listening.
            assertTrue(proxy.output(), proxy.waitFor("KDP: waiting for the debugger", 30));
            try (ProxyProcess jdb = jdb(jdbPort)) {
                jdb.send("threads");
                assertTrue(jdb.output(), jdb.waitFor("Group main:", 20));
                jdb.send("classes");
                // The trailing newline makes this match the exact class name and not a longer name
                // that starts with it.
                assertTrue(jdb.output(), jdb.waitFor("standin.device.Sample\n", 10));
                jdb.send("stop in standin.device.Sample.tick");
                assertTrue(jdb.output(), jdb.waitFor("Breakpoint hit:", 10));
                // The breakpoint fires when the sample program next calls tick on its main thread.
                assertTrue(jdb.output(), jdb.waitFor("\"thread=main\", standin.device.Sample.tick()", 10));
                jdb.send("print count");
                assertTrue(jdb.output(), jdb.waitFor(" count = ", 10));
                // (?s) lets '.' span newlines, so the printed count can be anywhere in the output
                // but must be digits.
                assertTrue(jdb.output(), jdb.output().matches("(?s).* count = \\d+\n.*"));
                jdb.send("exit");
                assertEquals(jdb.output(), Integer.valueOf(0), jdb.exit(10));
            }
            // A null result from exit with no wait is taken to mean the proxy has not ended after
            // jdb quit.
            assertNull(proxy.exit(0));
            assertTrue(proxy.output(), proxy.waitFor("KDP: waiting for the debugger", 30));
            try (ProxyProcess jdb = jdb(jdbPort)) {
                jdb.send("threadgroups");
                assertTrue(jdb.output(), jdb.waitFor(" main\n", 20));
                jdb.send("exit");
                assertEquals(jdb.output(), Integer.valueOf(0), jdb.exit(10));
            }
        }
    }
}
