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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy's connection modes, device output, keep-alive, TLS and flight recorder, each run
 * against the stand-in device as a user would.
 */
public class ConnectionModesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void clientModeShowsDeviceOutputOnTty() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "--", "boot line");
             ProxyProcess proxy = proxy("-socketPort", port, "-default", "tty")) {
            assertTrue(proxy.output(), proxy.waitFor("boot line", 30));
            device.send("!ch 2 dropped");
            device.send("!ch 11 log line");
            device.send("typed line");
            assertTrue(proxy.output(), proxy.waitFor("log line", 30));
            assertTrue(proxy.output(), proxy.waitFor("typed line", 30));
            assertFalse(proxy.output().contains("dropped"));
        }
    }

    @Test(timeout = 60000)
    public void serverMode() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess proxy = proxy("-serverSocketPort", port);
             ProxyProcess device = device("-connect", "127.0.0.1", port, "-retry", "--", "device connected")) {
            assertTrue(proxy.output(), proxy.waitFor("device connected", 30));
        }
    }

    @Test(timeout = 60000)
    public void cldcvmHasNoHandshake() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess proxy = proxy("-serverSocketPort", port, "-cldcvm");
             ProxyProcess device = device("-connect", "127.0.0.1", port, "-retry", "-cldcvm", "--", "no handshake")) {
            assertTrue(proxy.output(), proxy.waitFor("no handshake", 30));
        }
    }

    @Test(timeout = 60000)
    public void fileOutputIsWrittenUnderWork() throws Exception {
        String port = String.valueOf(freePort());
        File work = tmp.newFolder();
        try (ProxyProcess device = device("-port", port, "--", "to the file");
             ProxyProcess proxy = proxy("-socketPort", port, "-default", "file", "-work", work.getPath(), "-nocycle")) {
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout", 30));
            device.close();
            assertEquals(proxy.output(), Integer.valueOf(0), proxy.exit(20));
        }
        assertEquals("to the file\n", new String(Files.readAllBytes(new File(work, "channel1.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 120000)
    public void keepAliveDropsAndReconnects() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-keepalive", "1");
             ProxyProcess proxy = proxy("-socketPort", port)) {
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout 1000", 30));
            device.send("!mute");
            assertTrue(proxy.output(), proxy.waitFor("Java is not alive", 45));
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout 1000", 30));
        }
    }

    @Test(timeout = 120000)
    public void nocycleStopsAfterTheFirstDrop() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-keepalive", "1");
             ProxyProcess proxy = proxy("-socketPort", port, "-nocycle")) {
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout 1000", 30));
            device.send("!mute");
            assertTrue(proxy.output(), proxy.waitFor("Java is not alive", 45));
            assertEquals(proxy.output(), Integer.valueOf(0), proxy.exit(20));
        }
    }

    /** The device's timeout byte is unsigned: 200 s is not a negative timeout. */
    @Test(timeout = 60000)
    public void keepAliveOver127Seconds() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-keepalive", "200");
             ProxyProcess proxy = proxy("-socketPort", port)) {
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout 200000", 30));
        }
    }

    @Test(timeout = 60000)
    public void nokeepaliveTurnsTheCheckOff() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-keepalive", "1", "--", "unwatched");
             ProxyProcess proxy = proxy("-socketPort", port, "-nokeepalive")) {
            assertTrue(proxy.output(), proxy.waitFor("unwatched", 30));
            assertFalse(proxy.output(), proxy.waitFor("keep alive new timeout", 3));
        }
    }

    @Test(timeout = 90000)
    public void tlsWhenTheDeviceAsks() throws Exception {
        String keyStore = new File(tmp.getRoot(), "proxy.jks").getPath();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore, "-storetype", "JKS", "-storepass", "storepass", "-keypass", "keypass",
                "-alias", "proxy", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-tls", keyStore, "storepass", "--", "over TLS");
             ProxyProcess proxy = proxy("-socketPort", port, "-keystoreFile", keyStore, "-keystorePassword", "storepass",
                     "-keypairAlias", "proxy", "-keypairPassword", "keypass")) {
            assertTrue(proxy.output(), proxy.waitFor("TLS handshake is done", 30));
            assertTrue(proxy.output(), proxy.waitFor("over TLS", 30));
        }
    }

    @Test(timeout = 90000)
    public void recordAndPlay() throws Exception {
        recordAndPlay(false);
    }

    @Test(timeout = 90000)
    public void recordAndPlayCldcvm() throws Exception {
        recordAndPlay(true);
    }

    private void recordAndPlay(boolean cldcvm) throws Exception {
        String port = String.valueOf(freePort());
        String work = tmp.newFolder().getPath();
        try (ProxyProcess proxy = cldcvm ? proxy("-serverSocketPort", port, "-cldcvm", "-rec", "-work", work, "-nocycle")
                : proxy("-socketPort", port, "-rec", "-work", work, "-nocycle");
             ProxyProcess device = cldcvm ? device("-connect", "127.0.0.1", port, "-retry", "-cldcvm", "--", "recorded")
                     : device("-port", port, "--", "recorded")) {
            assertTrue(proxy.output(), proxy.waitFor("keep alive new timeout", 30));
            device.close();
            assertTrue(proxy.output(), proxy.waitFor("EOF", 30));
            assertEquals(proxy.output(), Integer.valueOf(0), proxy.exit(30));
        }
        try (ProxyProcess player = proxy("-play", "-work", work)) {
            assertEquals(player.output(), Integer.valueOf(0), player.exit(30));
            assertTrue(player.output(), player.waitFor("recorded", 1));
            assertFalse(player.output(), player.output().contains("at com.oracle.vmagent.proxy.transport.PacketStreamAgentTransport"));
        }
    }
}
