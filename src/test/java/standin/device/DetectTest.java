package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Device detection (-detect) broadcasts, so it runs only inside two network namespaces made for
 * the test, joined by a veth pair: the proxy in one, the stand-in device answering UDP in the other.
 */
public class DetectTest {
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * The pid modulo 100000 keeps concurrent runs apart and keeps names short: pid 1234567 gives
     * "34567", namespaces "pxdet34567p" and "pxdet34567d", and interfaces "vp34567" and "vd34567".
     */
    private final String suffix = String.valueOf(ProcessHandle.current().pid() % 100000);
    private final String proxyNs = "pxdet" + suffix + "p";
    private final String deviceNs = "pxdet" + suffix + "d";
    private final List<String> namespaces = new ArrayList<>();
    private final List<ProxyProcess> processes = new ArrayList<>();

    @Before
    public void namespaces() throws Exception {
        try {
            ip("netns", "add", proxyNs);
        } catch (IOException e) {
            // If the ip binary cannot be started, the test is skipped rather than failed; a
            // nonzero exit status still fails it through the assertion in ip.
            Assume.assumeNoException("ip (iproute2) is missing", e);
        }
        namespaces.add(proxyNs);
        ip("netns", "add", deviceNs);
        namespaces.add(deviceNs);
        // One command creates both veth ends and puts each straight into its own namespace.
        ip("link", "add", "vp" + suffix, "netns", proxyNs, "type", "veth", "peer", "name", "vd" + suffix, "netns", deviceNs);
        // "brd +" derives the broadcast address from the /24 prefix.
        ip("-n", proxyNs, "addr", "add", "10.231.42.1/24", "brd", "+", "dev", "vp" + suffix);
        ip("-n", deviceNs, "addr", "add", "10.231.42.2/24", "brd", "+", "dev", "vd" + suffix);
        for (String ns : namespaces) {
            ip("-n", ns, "link", "set", "lo", "up");
            // In each namespace, loopback and that namespace's own veth end are brought up; the
            // ternary picks the end.
            ip("-n", ns, "link", "set", ns.equals(proxyNs) ? "vp" + suffix : "vd" + suffix, "up");
        }
        // the broadcast to 255.255.255.255 needs a route: into the veth
        ip("-n", proxyNs, "route", "add", "default", "dev", "vp" + suffix);
    }

    @After
    public void removeNamespaces() throws Exception {
        // Processes are closed before the namespaces are removed, so nothing is still running
        // inside one.
        for (ProxyProcess p : processes) {
            p.close();
        }
        for (String ns : namespaces) {
            ip("netns", "del", ns);
        }
    }

    @Test(timeout = 60000)
    public void listsTheDeviceFoundByUdpAndExits() throws Exception {
        ProxyProcess device = in(deviceNs, JAVA, "-cp", ProxyProcess.DIR + "/classes:" + ProxyProcess.DIR + "/lib/*",
                "standin.device.StandInDevice", "-root", Files.createTempDirectory("device").toString(),
                "-port", String.valueOf(ProxyProcess.freePort()), "-udp", "-id", "detected-standin");
        // The device has to answer detection before the proxy broadcasts.
        assertTrue(device.output(), device.waitFor("answers detection on UDP port 55208", 30));
        ProxyProcess proxy = in(proxyNs, JAVA, "-jar", ProxyProcess.DIR + "/proxy.jar", "-cliport", "47311", "-detect");
        // With -detect the proxy ends by itself, so its exit code is awaited before the output is
        // read.
        assertEquals(proxy.output(), Integer.valueOf(0), proxy.exit(30));
        // The process has already exited, so a one-second wait over its complete output is enough.
        assertTrue(proxy.output(), proxy.waitFor(" 10.231.42.2:2201 \"detected-standin\"", 1));
        assertTrue(proxy.output(), proxy.waitFor("Device detection finished", 1));
    }

    /**
     * Runs the command inside the namespace through "ip netns exec" and records the process so
     * that cleanup closes it.
     */
    private ProxyProcess in(String ns, String... command) throws IOException {
        ProxyProcess p = ProxyProcess.start(Arrays.asList("ip", "netns", "exec", ns), command);
        processes.add(p);
        return p;
    }

    private static void ip(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "ip");
        // The assertion message is the whole ip command line, and any nonzero exit status fails
        // the test.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
