package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * properties-list, get-property, set-property, save-properties, net-info and net-set through the
 * proxy's CLI against the stand-in device's settings store ({@code <root>/settings.properties}).
 */
public class SettingsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so a restarted device can listen on the same port the proxy already uses.
     */
    private static String port;
    private static File root;
    private static ProxyProcess device;
    private static ProxyProcess proxy;
    private static Cli cli;

    @BeforeClass
    public static void start() throws Exception {
        port = String.valueOf(ProxyProcess.freePort());
        int cliPort = ProxyProcess.freePort();
        // settings.properties is written under this folder when properties are saved.
        root = tmp.newFolder("device");
        device = ProxyProcess.device("-port", port, "-root", root.getPath());
        proxy = ProxyProcess.proxy("-socketPort", port, "-cliport", String.valueOf(cliPort));
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        cli = new Cli(cliPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (cli != null) {
            cli.close();
        }
        proxy.close();
        device.close();
    }

    /**
     * Lines printed after the OK line: they are what precedes the next answer. (Answers may leave
     * lines after their closing one, so the tests compare closing lines.)
     */
    private static List<String> printed(String line) throws IOException {
        // First requires the command's own closing line to be "<<name,OK"; for example,
        // "properties-list -l" must end with "<<properties-list,OK". Then runs get-property
        // keystore.config and drops its final line. What remains is whatever the first command
        // printed after its OK line.
        assertEquals(line, "<<" + line.split(" ")[0] + ",OK", cli.last(line));
        List<String> next = cli.run("get-property keystore.config");
        return next.subList(0, next.size() - 1);
    }

    @Test(timeout = 30000)
    public void longListShowsAccessAndType() throws Exception {
        List<String> lines = printed("properties-list -l");
        // Long-format lines are tab-separated: access, type, then "name = value".
        assertTrue(lines.toString(), lines.contains("read only\tSTRING\tsystem.network.info = lo 127.0.0.1 up; wlan0 down"));
        assertTrue(lines.toString(), lines.contains("read/write\tINT\tsystem.network.pref = 0"));
    }

    @Test(timeout = 30000)
    public void setValueShowsAsChangedDroppingExtraBlanks() throws Exception {
        // Extra blanks between the name and the value are dropped.
        assertEquals("<<set-property,OK,a.b = 5", cli.last("set-property a.b    5"));
        // A set but unsaved value is answered with "null => 5".
        assertEquals("<<get-property,OK,a.b = null => 5", cli.last("get-property a.b"));
    }

    @Test(timeout = 60000)
    public void savedValueSurvivesDeviceRestart() throws Exception {
        // Blanks inside the value are kept, so "two  words" keeps its double space.
        assertEquals("<<set-property,OK,s.t = two  words", cli.last("set-property s.t two  words"));
        assertEquals("<<save-properties,OK,success", cli.last("save-properties"));
        // In the saved file, access and type come before the value, as in "rw string two  words".
        assertTrue(Files.readAllLines(new File(root, "settings.properties").toPath()).contains("s.t = rw string two  words"));
        // The device restarts on the same port and root. Replacing the field lets stop close the
        // new process.
        device.close();
        device = ProxyProcess.device("-port", port, "-root", root.getPath());
        // The proxy must print "is ready" again, after the match already made in start.
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        // After the restart, the saved value comes back with no "=>" change marker.
        assertEquals("<<get-property,OK,s.t = two  words", cli.last("get-property s.t"));
    }

    @Test(timeout = 30000)
    public void missingPropertyOrValueFails() throws Exception {
        assertEquals("<<get-property,FAIL,illegal argument [no.such]", cli.last("get-property no.such"));
        assertEquals("<<set-property,FAIL,property value is not specified", cli.last("set-property a.b"));
    }

    @Test(timeout = 30000)
    public void readOnlyOrMistypedValueIsRefused() throws Exception {
        // Each is refused: a read-only property, a non-number for an INT property, and an invalid
        // value for proxy.secured.
        assertTrue(cli.last("set-property system.network.info x").startsWith("<<set-property,FAIL,illegal argument"));
        assertTrue(cli.last("set-property system.network.pref x").startsWith("<<set-property,FAIL,illegal argument"));
        assertTrue(cli.last("set-property proxy.secured yes").startsWith("<<set-property,FAIL,illegal argument"));
        // The refused change leaves the old value in place.
        assertEquals("<<get-property,OK,system.network.pref = 0", cli.last("get-property system.network.pref"));
    }

    @Test(timeout = 30000)
    public void netInfoPrintsNetworkInfo() throws Exception {
        List<String> answer = cli.run("net-info");
        assertEquals("<<net-info,OK,success getting info", answer.get(answer.size() - 1));
        // The network info line comes just before the closing line.
        assertEquals("<<net-info, lo 127.0.0.1 up; wlan0 down", answer.get(answer.size() - 2));
    }

    @Test(timeout = 30000)
    public void netSetSsidSetsWlanProperty() throws Exception {
        // The net-set name ssid maps to system.wlan.ap.ssid.
        assertEquals("<<net-set,OK,system.wlan.ap.ssid = home", cli.last("net-set ssid home"));
        assertEquals("<<get-property,OK,system.wlan.ap.ssid = null => home", cli.last("get-property system.wlan.ap.ssid"));
    }

    @Test(timeout = 30000)
    public void netSetPdpNamesFromHelpReachPdpProperties() throws Exception {
        // pdp_authtype maps to system.network.pdp.authtype, and apn maps to
        // system.network.pdp.apn.
        assertEquals("<<net-set,OK,system.network.pdp.authtype = 2", cli.last("net-set pdp_authtype 2"));
        assertEquals("<<net-set,OK,system.network.pdp.apn = web", cli.last("net-set apn web"));
    }
}
