package standin.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Java channel (8) as the proxy jar opens it for the stand-in device: the router's config
 * chosen by the announced hash, and device authentication against proxy.deviceAuthId.
 */
public class JavaChannelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void routerBecomesReadyForAnnouncedHash() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port);
             ProxyProcess proxy = proxy("-socketPort", port, "-debug")) {
            // This is the hash the device announces when it is given no -hash option.
            assertTrue(proxy.output(), proxy.waitFor(">> Router: hash was received, hash=ccdd75f7", 20));
            assertTrue(proxy.output(), proxy.waitFor(">> Router: ready status changed to true", 5));
        }
    }

    @Test(timeout = 30000)
    public void unknownHashIsVersionIncompatible() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port, "-hash", "1234abcd");
             ProxyProcess proxy = proxy("-socketPort", port, "-debug")) {
            assertTrue(proxy.output(), proxy.waitFor("new status=VERSION INCOMPATIBLE", 20));
            // Checked only after the incompatible status is seen, so readiness can no longer be
            // reported before it.
            assertFalse(proxy.output(), proxy.output().contains("ready status changed to true"));
        }
    }

    @Test(timeout = 30000)
    public void equalDeviceAuthIdConnects() throws Exception {
        String port = String.valueOf(freePort());
        try (ProxyProcess device = device("-port", port);
             ProxyProcess proxy = proxy("-socketPort", port, "-deviceAuthId", "standin-device")) {
            assertTrue(proxy.output(), proxy.waitFor("is ready", 20));
        }
    }

    /** A different value, or a device without the property, is refused and the proxy ends. */
    @Test(timeout = 60000)
    public void differentOrMissingDeviceAuthIdIsRefused() throws Exception {
        File bare = tmp.newFolder();
        // This root holds only a settings file without the device auth ID property, which is the
        // "missing" case.
        Files.write(new File(bare, Settings.FILE).toPath(), "keystore.config = rw string platform\n".getBytes());
        // First case: a fresh root keeps the device's default ID but the proxy expects "other".
        // Second case: the expected ID matches the default, but the bare root lacks the property.
        for (String[] rootAndId : new String[][]{{tmp.newFolder().getPath(), "other"}, {bare.getPath(), "standin-device"}}) {
            String port = String.valueOf(freePort());
            try (ProxyProcess device = device("-port", port, "-root", rootAndId[0]);
                 ProxyProcess proxy = proxy("-socketPort", port, "-deviceAuthId", rootAndId[1])) {
                assertTrue(proxy.output(), proxy.waitFor("Device Authentication failed. Verify <deviceAuthId> value", 20));
                // The proxy must end, with any exit code, and must never have reported ready.
                assertNotNull(proxy.output(), proxy.exit(10));
                assertFalse(proxy.output(), proxy.output().contains("is ready"));
            }
        }
    }
}
