package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy started with {@code -autotest <jad url>} installs the served suite on the device that
 * connects, runs its MIDlet, and removes the suite once the MIDlet ends.
 */
public class AutoTestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void autotestInstallsRunsAndRemoves() throws Exception {
        try (SampleSuites suites = new SampleSuites(tmp.newFolder("suites"))) {
            suites.suite("auto", "Auto", "1.0", 0);
            String port = String.valueOf(freePort());
            int cliPort = freePort();
            try (ProxyProcess device = device("-port", port, "-root", tmp.newFolder("device").getPath());
                    ProxyProcess proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort),
                            "-autotest", suites.url("auto/app.jad"))) {
                assertTrue(proxy.output(), proxy.waitFor("MIDlet app.Main of Auto|Acme is running", 30));
                Cli cli = new Cli(cliPort);
                assertEquals("<<ams-list,0.Auto|Acme,RUNNING", cli.run("ams-list").get(0));
                // the MIDlet ends (here stopped, which also ends the test loop)
                assertEquals("<<ams-stop,OK,stopped", cli.last("ams-stop 0"));
                for (int i = 0; i < 50 && !cli.last("ams-list").equals("<<ams-list,OK,0 suites are installed"); i++) {
                    Thread.sleep(100);
                }
                assertEquals("<<ams-list,OK,0 suites are installed", cli.last("ams-list"));
                cli.close();
            }
        }
    }
}
