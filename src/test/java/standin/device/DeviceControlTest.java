/*
 * Each test gets a fresh device, a proxy linked to it on a free port, and a Cli on the proxy's
 * command port. The @After method closes them in the reverse order of creation. A test sends one
 * control command, compares the last answer line, then follows the device and proxy output to see
 * the effect.
 */
package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * shutdown [-r|-d] and net-reconnect through the proxy jar's CLI against the stand-in device.
 */
public class DeviceControlTest {
    private ProxyProcess device;
    private ProxyProcess proxy;
    private Cli cli;

    @Before
    public void start() throws Exception {
        String port = String.valueOf(ProxyProcess.freePort());
        int cliPort = ProxyProcess.freePort();
        device = ProxyProcess.device("-port", port);
        proxy = ProxyProcess.proxy("-socketPort", port, "-cliport", String.valueOf(cliPort));
        // The Cli is opened only after the proxy reports ready.
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        cli = new Cli(cliPort);
    }

    @After
    public void stop() throws Exception {
        cli.close();
        proxy.close();
        device.close();
    }

    @Test(timeout = 60000)
    public void shutdownRestartsThenDisconnects() throws Exception {
        assertEquals("<<shutdown,OK,device will reboot!", cli.last("shutdown -r"));
        // shutdown -r: the device restarts, opens a new session and the proxy becomes ready again.
        assertTrue(device.output(), device.waitFor("Restarting", 10));
        assertTrue(device.output(), device.waitFor("Session started", 10));
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        assertEquals("<<shutdown,OK,device will disconnect!", cli.last("shutdown -d"));
        // shutdown -d: the proxy ends with any exit code, and the device goes back to waiting for
        // a proxy.
        assertNotNull(proxy.output(), proxy.exit(10));
        assertTrue(device.output(), device.waitFor("waiting for the proxy", 10));
    }

    @Test(timeout = 60000)
    public void shutdownEndsTheDevice() throws Exception {
        assertEquals("<<shutdown,OK,device will shutdown!", cli.last("shutdown"));
        // A plain shutdown ends the device process itself, with exit code 0.
        assertEquals(device.output(), Integer.valueOf(0), device.exit(10));
    }

    @Test(timeout = 60000)
    public void netReconnectComesBack() throws Exception {
        // The expected answer is compared exactly, including the space after "OK,".
        assertEquals("<<net-reconnect,OK, VM will reboot. Device will reconnect to the network.", cli.last("net-reconnect"));
        assertTrue(device.output(), device.waitFor("Reconnecting to the network", 10));
        assertTrue(device.output(), device.waitFor("Session started", 10));
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
    }
}
