package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy's typed command line: the TCP listener with two devices, -i in the launching shell,
 * and -cliDisable.
 */
public class CliTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandsGoToTheCurrentDevice() throws Exception {
        String port = String.valueOf(ProxyProcess.freePort());
        int cliPort = ProxyProcess.freePort();
        File rootA = tmp.newFolder("a");
        File rootB = tmp.newFolder("b");
        try (ProxyProcess proxy = ProxyProcess.proxy("-serverSocketPort", port, "-cliport", String.valueOf(cliPort));
             ProxyProcess a = ProxyProcess.device("-connect", "127.0.0.1", port, "-root", rootA.getPath())) {
            assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
            try (ProxyProcess b = ProxyProcess.device("-connect", "127.0.0.1", port, "-root", rootB.getPath());
                 Cli cli = new Cli(cliPort)) {
                assertTrue(proxy.output(), proxy.waitFor("is ready", 30));

                List<String> help = cli.run("help");
                assertTrue(help.toString(), help.contains("<<device-list,usage: device-list"));
                assertTrue(help.toString(), help.stream().anyMatch(l -> l.startsWith("<<ams-list,Usage")));

                List<String> list = cli.run("device-list");
                assertEquals(list.toString(), 3, list.size());
                assertTrue(list.get(0), list.get(0).startsWith("<<device-list,0,") && list.get(0).endsWith(",CURRENT"));
                assertFalse(list.get(1), list.get(1).endsWith(",CURRENT"));
                assertEquals("<<device-list,OK,2 devices are connected", list.get(2));

                assertEquals("<<device-change,OK,current device is changed", cli.last("device-change 1"));
                assertTrue(cli.run("device-list").get(1).endsWith(",CURRENT"));
                assertEquals("<<mkdir,OK", cli.last("mkdir made"));
                assertTrue(new File(rootB, "files/made").isDirectory());
                assertFalse(new File(rootA, "files/made").exists());

                assertEquals("<<device-change,FAIL,device not found", cli.last("device-change 7"));
                assertEquals("<<nosuch,FAIL,unknown command", cli.last("nosuch x"));
            }
        }
    }

    @Test
    public void interactiveTakesCommandsFromStandardInput() throws Exception {
        String port = String.valueOf(ProxyProcess.freePort());
        try (ProxyProcess device = ProxyProcess.device("-port", port);
             ProxyProcess proxy = ProxyProcess.proxy("-socketPort", port, "-i")) {
            // -i keeps the console log quiet, so the device is awaited through the CLI itself.
            boolean listed = false;
            for (int i = 0; i < 30 && !listed; i++) {
                proxy.send("  device-list  ");
                listed = proxy.waitFor("<<device-list,OK,1 devices are connected", 1);
            }
            assertTrue(proxy.output(), listed);
        }
    }

    @Test
    public void disabledListenerRefusesAndNoDeviceFails() throws Exception {
        int cliPort = ProxyProcess.freePort();
        try (ProxyProcess proxy = ProxyProcess.proxy("-socketPort", String.valueOf(ProxyProcess.freePort()),
                "-cliport", String.valueOf(cliPort), "-cliDisable", "-i")) {
            proxy.send("ams-list");
            assertTrue(proxy.output(), proxy.waitFor("<<ams-list,FAIL,no device connected", 20));
            try (Cli cli = new Cli(cliPort)) {
                throw new AssertionError("CLI port is open");
            } catch (ConnectException expected) {
                // refused, as -cliDisable asks
            }
        }
    }
}
