/*
 * Installs suites through the device's own installer, which is enabled by a components.properties
 * file written into the device root. All fixtures are static and built once in @BeforeClass: the
 * served suites, the device, the proxy and the Cli. Suites installed by one test therefore stay
 * installed for the rest. Tests either send ams-install through the Cli or write "!hostdownload"
 * lines to the device's input, then check the answer, the device log or the downloaded file.
 */
package standin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ams-install through the device installer (the stand-in device set to use it), with and without
 * hostdownload, and the proxy serving the device's own HostDownloadCommand.
 */
public class DeviceInstallTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SampleSuites suites;
    private static File root;
    private static ProxyProcess device;
    private static ProxyProcess proxy;
    private static Cli cli;

    @BeforeClass
    public static void start() throws Exception {
        suites = new SampleSuites(tmp.newFolder("suites"));
        suites.suite("app", "App", "1.0", 0);
        root = tmp.newFolder("device");
        // The file is written before the device starts, so the installer setting is there at
        // startup; ISO-8859-1 is the encoding of properties files.
        Files.write(new File(root, "components.properties").toPath(), "enableDeviceInstaller=true\n".getBytes(StandardCharsets.ISO_8859_1));
        String port = String.valueOf(freePort());
        int cliPort = freePort();
        device = device("-port", port, "-root", root.getPath());
        proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort));
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        cli = new Cli(cliPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        cli.close();
        proxy.close();
        device.close();
        suites.close();
    }

    @Test(timeout = 60000)
    public void deviceInstallerInstalls() throws Exception {
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("app/app.jad")));
        assertTrue(device.output(), device.waitFor("Installed suite", 10));
        // The suite must appear in ams-list with its vendor and the STOPPED state.
        assertTrue(cli.run("ams-list").stream().anyMatch(l -> l.endsWith(".App|Acme,STOPPED")));
    }

    @Test(timeout = 60000)
    public void hostdownloadFetchesThroughProxy() throws Exception {
        // With hostdownload, the device fetches the jar through the proxy, and its log reports
        // status 1 for that URL.
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("app/app.jar") + " hostdownload"));
        assertTrue(device.output(), device.waitFor("Host download of " + suites.url("app/app.jar") + ": status 1", 10));
    }

    /** Credentials given for one host are not offered to another host that asks for them. */
    @Test(timeout = 60000)
    public void hostdownloadCredentialsStayWithTheirHost() throws Exception {
        suites.suite("secure", "SecureApp", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("secure/app.jad") + " auth=u:p hostdownload"));
        String other = suites.url("secure/app.jad").replace("127.0.0.1", "localhost");
        device.send("!hostdownload " + other + " /dl/other.jad");
        // Status 6 is expected instead of the status 1 that a served download reports.
        assertTrue(device.output(), device.waitFor("Host download of " + other + ": status 6", 10));
    }

    @Test(timeout = 60000)
    public void deviceHostDownloadIsServed() throws Exception {
        device.send("!hostdownload " + suites.url("app/app.jad") + " /dl/app.jad");
        assertTrue(device.output(), device.waitFor("status 1, ", 10));
        // The device stores the download under its root's files directory, and its bytes must
        // equal the served file.
        assertArrayEquals(Files.readAllBytes(new File(suites.root, "app/app.jad").toPath()),
                Files.readAllBytes(new File(root, "files/dl/app.jad").toPath()));
    }

    /** A failure status other than 2, 3 or 4 (here an I/O error) still ends the install. */
    @Test(timeout = 60000)
    public void unreachableServerEndsInstall() throws Exception {
        // A fresh free port has nothing listening on it, so fetching the JAD fails and the answer
        // is a FAIL with JAD_SERVER_NOT_FOUND.
        assertTrue(cli.last("ams-install http://127.0.0.1:" + freePort() + "/app.jad")
                .startsWith("<<ams-install,FAIL,JAD_SERVER_NOT_FOUND,"));
    }

    /** An '@' in the path is not user data: the URL reaches the device whole. */
    @Test(timeout = 60000)
    public void atSignInPathIsNoCredentials() throws Exception {
        // The suite directory "v@2" puts an '@' into the URL path.
        suites.suite("v@2", "At", "1.0", 0);
        assertEquals("<<ams-install,OK,Install success", cli.last("ams-install " + suites.url("v@2/app.jad")));
    }
}
