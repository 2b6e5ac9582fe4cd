package standin.device;

import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.proxy;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy on a serial line (-serial), the stand-in device on the other end of a socat pty pair.
 */
public class SerialTest {
    /**
     * A per-test folder gives each socat pair fresh link paths.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process socat;
    private String deviceEnd;
    private String proxyEnd;

    @Before
    public void ptyPair() throws Exception {
        deviceEnd = new File(tmp.getRoot(), "device").getPath();
        proxyEnd = new File(tmp.getRoot(), "proxy").getPath();
        try {
            // raw,echo=0 passes bytes unchanged and echoes nothing back, and link= makes socat
            // create the two paths as links to its ptys.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + deviceEnd, "pty,raw,echo=0,link=" + proxyEnd).inheritIO().start();
        } catch (IOException e) {
            // A missing socat turns into a skipped test.
            Assume.assumeNoException("socat is missing", e);
        }
        // Waits up to 50 times 100 ms for both links to appear, then goes on either way.
        for (int i = 0; i < 50 && !(new File(deviceEnd).exists() && new File(proxyEnd).exists()); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stopSocat() throws Exception {
        // socat is null when it could not start, yet this method still runs.
        if (socat != null) {
            socat.destroy();
            // Waiting for socat to exit means its ptys are gone before the TemporaryFolder rule
            // deletes the folder.
            socat.waitFor();
        }
    }

    @Test(timeout = 90000)
    public void connectsThenRetriesWhenTheDeviceIsGone() throws Exception {
        // Text after "--" is what the device sends and what the proxy must then print.
        try (ProxyProcess device = device("-serial", deviceEnd, "--", "over the serial line");
             ProxyProcess proxy = proxy("-serial", proxyEnd)) {
            assertTrue(proxy.output(), proxy.waitFor("over the serial line", 30));
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout", 30));
        }
        // A new proxy on the same pty end with no device attached must report the failure and keep
        // reopening the port.
        try (ProxyProcess proxy = proxy("-serial", proxyEnd, "-debug")) {
            assertTrue(proxy.output(), proxy.waitFor("failed to connect: " + proxyEnd, 30));
            assertTrue(proxy.output(), proxy.waitFor("Try to open COM port: " + proxyEnd, 10));
            // Once a device appears again, the still-running proxy has to pick it up.
            try (ProxyProcess device = device("-serial", deviceEnd, "--", "back again")) {
                assertTrue(proxy.output() + device.output(), proxy.waitFor("back again", 30));
            }
        }
    }

    /** On a JDK that refuses any security manager call (24 and later), when one is here. */
    @Test(timeout = 60000)
    public void connectsOnACurrentJdk() throws Exception {
        String java = null;
        // A missing /usr/lib/jvm gives null from listFiles, which becomes an empty array.
        for (File jdk : Optional.ofNullable(new File("/usr/lib/jvm").listFiles()).orElse(new File[0])) {
            if (new File(jdk, "release").isFile()) {
                Properties release = new Properties();
                try (FileReader in = new FileReader(new File(jdk, "release"))) {
                    release.load(in);
                }
                // JAVA_VERSION="24.0.1" splits on quotes and dots into "", "24", "0", "1", so
                // index 1 is 24. The default "0 gives 0, and "1.8.0" gives 1. The last matching
                // JDK found wins.
                if (Integer.parseInt(release.getProperty("JAVA_VERSION", "\"0").split("[\".]")[1]) >= 24) {
                    java = new File(jdk, "bin/java").getPath();
                }
            }
        }
        Assume.assumeNotNull(java);
        // The proxy jar is launched with that JDK's java rather than the one running the test.
        try (ProxyProcess device = device("-serial", deviceEnd, "--", "on a current JDK");
             ProxyProcess proxy = ProxyProcess.start(Arrays.asList(java, "-jar", ProxyProcess.DIR + "/proxy.jar",
                     "-cliport", String.valueOf(ProxyProcess.freePort())), "-serial", proxyEnd)) {
            assertTrue(proxy.output(), proxy.waitFor("on a current JDK", 30));
        }
    }

    /**
     * The OPEN of channel 4 carries the hash as u64 LE: DF 9A ED D6 00 00 00 00, a device preamble
     * in the unframed stream, which must reach the proxy whole (escaped, then replayed).
     */
    @Test(timeout = 60000)
    public void devicePreambleInTheStreamArrivesWhole() throws Exception {
        try (ProxyProcess device = device("-serial", deviceEnd, "-hash", "d6ed9adf");
             ProxyProcess proxy = proxy("-serial", proxyEnd)) {
            // The proxy builds this file name from the hash, so it appears only if the OPEN
            // reached the proxy whole.
            assertTrue(proxy.output(), proxy.waitFor("serializer_config_d6ed9adf.xml", 30));
        }
    }
}
