package standin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ks-import, ks-list, ks-delete, ks-export, ks-clients and blacklist through the proxy's CLI
 * against the stand-in device's key store, with certificates and a JKS made by keytool for the
 * run. The platform tests share one device and proxy and keep apart by client name.
 */
public class KeyStoreTest {
    /**
     * As a class rule, the folder is created before setUp and deleted after tearDown, so every
     * generated file lasts for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The JKS holds the entries alpha, beta and alphabravo, all under store and key password
     * "secret".
     */
    private static File jks;
    private static File pem;
    private static File der;
    /**
     * The device's state folder, which the blacklist test reads directly.
     */
    private static File root;
    private static ProxyProcess device;
    private static ProxyProcess proxy;
    /**
     * The CLI port that the one-argument last and ask use.
     */
    private static int cliPort;

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = tmp.newFolder();
        jks = new File(dir, "t.jks");
        pem = new File(dir, "alpha.pem");
        der = new File(dir, "beta.der");
        // Each alias is the lowercase name, and later imports use that form with -alias.
        for (String name : new String[]{"Alpha", "Beta", "AlphaBravo"}) {
            keytool("-genkeypair", "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "secret",
                    "-keypass", "secret", "-alias", name.toLowerCase(), "-dname", "CN=" + name + ",O=Test,C=US",
                    "-keyalg", "RSA", "-keysize", "1024", "-validity", "30");
        }
        // With -rfc, keytool writes base64 PEM text. The beta export below has no -rfc, so it is
        // binary DER, and both file formats go through ks-import.
        keytool("-exportcert", "-keystore", jks.getPath(), "-storepass", "secret", "-alias", "alpha", "-rfc", "-file", pem.getPath());
        keytool("-exportcert", "-keystore", jks.getPath(), "-storepass", "secret", "-alias", "beta", "-file", der.getPath());
        root = tmp.newFolder();
        // The device listens on this port and the proxy reaches it through -socketPort. The CLI
        // gets a second free port.
        String port = String.valueOf(freePort());
        cliPort = freePort();
        device = device("-port", port, "-root", root.getPath());
        // The explicit -cliport comes after the one ProxyProcess.proxy adds, so it wins, and
        // cliPort is where the CLI listens.
        proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort));
        // On timeout, the failure message is the proxy's whole output so far.
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Either process may be null if setUp failed before starting it. The proxy is closed
        // before the device.
        if (proxy != null) {
            proxy.close();
        }
        if (device != null) {
            device.close();
        }
    }

    @Test(timeout = 60000)
    public void importPemDerAndJksEntryThenList() throws Exception {
        // PEM and DER files need no password, but a JKS import needs -storepass and -alias. Both
        // imports for client imp are listed as 1 and 2, in import order.
        assertEquals("<<ks-import,OK", last("ks-import -keystore " + pem + " -client imp"));
        assertEquals("<<ks-import,OK", last("ks-import -keystore " + der + " -client imp"));
        assertEquals("<<ks-import,OK", last("ks-import -keystore " + jks + " -storepass secret -alias beta -client jks"));
        String list = ask("ks-list -client imp");
        // Each listing entry reads "<<ks-list[n]=[Owner: DN", then a newline, two spaces and the
        // validity text. That text is built from the certificate's own dates.
        assertTrue(list, list.contains("<<ks-list[1]=[Owner: CN=Alpha,O=Test,C=US\n  " + validity(pem) + "]"));
        assertTrue(list, list.contains("<<ks-list[2]=[Owner: CN=Beta,O=Test,C=US\n  " + validity(der) + "]"));
        // The jks client got the beta entry, which is the certificate the DER file was exported
        // from, so the same validity applies.
        assertTrue(ask("ks-list -client jks").contains("[Owner: CN=Beta,O=Test,C=US\n  " + validity(der) + "]"));
        // a name whose encoding is 49 bytes long, the value of the SET tag
        assertEquals("<<ks-import,OK", last("ks-import -keystore " + jks + " -storepass secret -alias alphabravo -client dn49"));
        assertTrue(ask("ks-list -client dn49").contains("[Owner: CN=AlphaBravo,O=Test,C=US"));
        // Importing Beta a second time for imp is refused because that client already holds it.
        assertEquals("<<ks-import,FAIL: Certificate exists.", last("ks-import -keystore " + der + " -client imp"));
    }

    @Test(timeout = 60000)
    public void importOfMissingFileFailsWithItsMessage() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.pem");
        // No -client is given. The expected text ends with the missing path and "(No such file or
        // directory)".
        assertEquals("<<ks-import,FAIL: Certificate can not be put in the platform storage:" + missing
                + " (No such file or directory)", last("ks-import -keystore " + missing));
    }

    @Test(timeout = 60000)
    public void keyPasswordOfPemImportReachesTheDevice() throws Exception {
        // A -keypass on a PEM import makes the listing add " password protected" after the
        // validity.
        assertEquals("<<ks-import,OK", last("ks-import -keystore " + pem + " -keypass pw -client pwd"));
        assertTrue(ask("ks-list -client pwd").contains(validity(pem) + " password protected]"));
    }

    @Test(timeout = 60000)
    public void deleteByNumberAndByOwnerAtEndOfLine() throws Exception {
        last("ks-import -keystore " + pem + " -client del");
        last("ks-import -keystore " + der + " -client del");
        // Alpha was imported first, so number 1 is Alpha. Beta then moves up to number 1.
        assertEquals("<<ks-delete,OK", last("ks-delete -number 1 -client del"));
        String list = ask("ks-list -client del");
        assertFalse(list, list.contains("Alpha"));
        assertTrue(list, list.contains("<<ks-list[1]=[Owner: CN=Beta,O=Test,C=US"));
        // -owner comes last, so the comma-separated DN runs to the end of the line.
        assertEquals("<<ks-delete,OK", last("ks-delete -client del -owner CN=Beta,O=Test,C=US"));
        // Once its last key is deleted, the client is no longer known.
        assertEquals("<<ks-list,FAIL: Unknown client : del", last("ks-list -client del"));
    }

    @Test(timeout = 60000)
    public void exportWritesTheDevicesCertificate() throws Exception {
        last("ks-import -keystore " + pem + " -client exp");
        File out = new File(tmp.getRoot(), "exported.der");
        assertEquals("<<ks-export,OK", last("ks-export -number 1 -client exp -out " + out));
        X509Certificate cert = certificate(pem);
        // The exported file must equal the DER encoding of the imported PEM certificate.
        assertArrayEquals(cert.getEncoded(), Files.readAllBytes(out.toPath()));
        // Client exp holds a single key, so number 2 fails with a bare FAIL.
        assertEquals("<<ks-export,FAIL", last("ks-export -number 2 -client exp -out " + out));
    }

    @Test(timeout = 60000)
    public void clientsAreThoseOfTheStoredKeys() throws Exception {
        last("ks-import -keystore " + der + " -client clientA");
        String clients = ask("ks-clients");
        // (?s) lets . cross newlines. Other tests add clients to the same device, so only the
        // presence of a "clientA" entry at some index is checked.
        assertTrue(clients, clients.matches("(?s).*<<ks-clients\\[\\d+\\]=clientA\n.*"));
    }

    @Test(timeout = 60000)
    public void blacklistTakesOnlyKnownClients() throws Exception {
        last("ks-import -keystore " + der + " -client bad1");
        assertEquals("<<blacklist,OK", last("blacklist -client bad1"));
        assertEquals("<<blacklist,FAIL,invalid argument [nobody]", last("blacklist -client nobody"));
        // The blacklist file holds exactly the accepted client; the refused name "nobody" is not
        // written.
        assertEquals("client bad1\n", new String(Files.readAllBytes(new File(root, "keystore/blacklist.txt").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Under keystore.config "restricted" (set through the CLI, in force after the device restarts)
     * the JKS entry goes to the device as a restricted key; export, clients and blacklist are not
     * offered.
     */
    @Test(timeout = 90000)
    public void restrictedImportListDelete() throws Exception {
        // The proxy p outlives both devices, and both devices use the same root. The setting saved
        // with the first device is read by the second one at startup.
        File restrictedRoot = tmp.newFolder();
        String port = String.valueOf(freePort());
        int cli = freePort();
        try (ProxyProcess p = proxy("-socketPort", port, "-cliport", String.valueOf(cli))) {
            try (ProxyProcess d = device("-port", port, "-root", restrictedRoot.getPath())) {
                // Each waitFor call moves past the previous match. The second device therefore
                // needs a fresh "is ready".
                assertTrue(p.output(), p.waitFor("is ready", 30));
                assertTrue(ask(cli, "set-property keystore.config restricted").contains("<<set-property,OK"));
                assertTrue(ask(cli, "save-properties").contains("<<save-properties,OK"));
            }
            try (ProxyProcess d = device("-port", port, "-root", restrictedRoot.getPath())) {
                assertTrue(p.output(), p.waitFor("is ready", 30));
                // In restricted mode, imports and listings take no -client.
                String store = " -storepass secret -alias ";
                assertEquals("<<ks-import,OK", last(cli, "ks-import -keystore " + jks + store + "alpha"));
                assertEquals("<<ks-import,OK", last(cli, "ks-import -keystore " + jks + store + "beta"));
                String list = ask(cli, "ks-list");
                // A restricted listing shows the DN reversed and separated by semicolons, and the
                // entries are numbered 1 and 2 in import order.
                assertTrue(list, list.contains("<<ks-list[2]=[Owner: C=US;O=Test;CN=Beta\n  " + validity(der) + "]"));
                assertEquals("<<ks-delete,OK", last(cli, "ks-delete -number 1"));
                // The owner is given in that same reversed form.
                assertEquals("<<ks-delete,OK", last(cli, "ks-delete -owner C=US;O=Test;CN=Beta"));
                assertEquals("<<ks-list,OK,there is no key info found", last(cli, "ks-list"));
                // The command is not offered at all, so the answer is "unknown command" rather
                // than a failed export.
                assertEquals("<<ks-export,FAIL,unknown command", last(cli, "ks-export -number 1 -out x"));
                File missing = new File(tmp.getRoot(), "missing.jks");
                // Both lines go over one connection. The failed import returns only the file
                // error, and the ks-list after it still answers on the same connection.
                assertEquals("<<ks-import,FAIL: " + missing + " (No such file or directory)\n<<ks-list,OK,there is no key info found",
                        ask(cli, "ks-import -keystore " + missing, "ks-list"));
            }
        }
    }

    /** A device whose settings lack keystore.config gets its commands, with the restricted key store. */
    @Test(timeout = 60000)
    public void deviceWithoutKeystoreConfigGetsItsCommands() throws Exception {
        File bare = tmp.newFolder();
        // The settings file is empty, so it has no keystore.config entry.
        Files.write(new File(bare, Settings.FILE).toPath(), new byte[0]);
        String port = String.valueOf(freePort());
        int cli = freePort();
        try (ProxyProcess d = device("-port", port, "-root", bare.getPath());
             ProxyProcess p = proxy("-socketPort", port, "-cliport", String.valueOf(cli))) {
            assertTrue(p.output(), p.waitFor("is ready", 30));
            // The restricted command set applies, so ks-export is unknown.
            assertEquals("<<ks-export,FAIL,unknown command", last(cli, "ks-export -number 1 -out x"));
        }
    }

    /**
     * Builds "Valid from <notBefore> to <notAfter>" using Date.toString, the form the listings are
     * expected to contain.
     */
    private static String validity(File cert) throws Exception {
        X509Certificate c = certificate(cert);
        return "Valid from " + c.getNotBefore() + " to " + c.getNotAfter();
    }

    /**
     * The X.509 CertificateFactory reads both PEM text and DER bytes, so this works for either
     * exported file.
     */
    private static X509Certificate certificate(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Runs the keytool of the JVM running the tests and discards its output. The test fails if
     * keytool runs longer than 30 seconds or exits with a nonzero code.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /**
     * The closing line of the answer, for example "<<ks-import,OK".
     */
    private static String last(String line) throws IOException {
        return last(cliPort, line);
    }

    private static String last(int port, String line) throws IOException {
        String[] answer = ask(port, line).split("\n");
        return answer[answer.length - 1];
    }

    private static String ask(String line) throws IOException {
        return ask(cliPort, new String[]{line});
    }

    /**
     * The answers to the lines, sent one after the other on a new CLI connection, their lines
     * joined by "\n"; each answer ends with its OK or FAIL line or with the "<<}" that closes a
     * ks-list or ks-clients listing.
     */
    private static String ask(int port, String... lines) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // If a closing line never comes, the read fails with a timeout after 30 seconds
            // instead of hanging the test.
            socket.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder answer = new StringBuilder();
            for (String line : lines) {
                socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                // The command's first word picks its closing line. For example, "ks-delete -number
                // 1" reads up to the line starting "<<ks-delete,OK" or "<<ks-delete,FAIL".
                String name = line.split(" ")[0];
                for (String l = in.readLine(); ; l = in.readLine()) {
                    // A null line means the CLI closed the connection. The exception carries
                    // whatever had been read so far.
                    if (l == null) {
                        throw new IOException("CLI closed after " + answer);
                    }
                    // Lines are joined by "\n", with none before the first line.
                    answer.append(answer.length() == 0 ? "" : "\n").append(l);
                    if (l.startsWith("<<" + name + ",OK") || l.startsWith("<<" + name + ",FAIL") || l.equals("<<}")) {
                        break;
                    }
                }
            }
            return answer.toString();
        }
    }
}
