package standin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file transfer commands (cd, pwd, ls, mkdir, rmdir, delete, get, put) run through the
 * proxy's CLI against the stand-in device, whose device path "/x" is {@code <root>/files/x}.
 */
public class TransferTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ProxyProcess device;
    private static ProxyProcess proxy;
    private static Cli cli;
    private static File files;

    @BeforeClass
    public static void start() throws Exception {
        // Only the proxy's readiness is awaited before the CLI opens.
        String port = String.valueOf(ProxyProcess.freePort());
        int cliPort = ProxyProcess.freePort();
        File root = tmp.newFolder("device");
        files = new File(root, "files");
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

    @Before
    public void toRoot() throws IOException {
        // Resets the working directory that the CLI session keeps between commands.
        assertEquals("<<cd,OK", cli.last("cd /"));
    }

    /** pwd and ls print their lines after the OK line: they are what precedes the next answer. */
    private static List<String> printed(String line) throws IOException {
        // The answer's command name is the first word, so "ls l" must answer "<<ls,OK". The lines
        // that "cd ." returns before its own answer are the printed ones: at the root, run gives
        // "/" then "<<cd,OK", and the sublist keeps "/".
        assertEquals(line, "<<" + line.split(" ")[0] + ",OK", cli.last(line));
        List<String> next = cli.run("cd .");
        return next.subList(0, next.size() - 1);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes, so the expected content is
        // regenerated rather than kept.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test(timeout = 30000)
    public void pwdShowsRootThenWorkingDirectory() throws Exception {
        assertEquals(Arrays.asList("/"), printed("pwd"));
        new File(files, "p").mkdir();
        assertEquals("<<cd,OK", cli.last("cd p"));
        assertEquals(Arrays.asList("/p"), printed("pwd"));
    }

    @Test(timeout = 30000)
    public void cdResolvesRelativePathsAndFailsOnMissing() throws Exception {
        new File(files, "c").mkdir();
        assertEquals("<<cd,OK", cli.last("cd c"));
        assertEquals("<<mkdir,OK", cli.last("mkdir sub"));
        assertTrue(new File(files, "c/sub").isDirectory());
        // ".." never climbs above the root
        assertEquals("<<cd,OK", cli.last("cd sub/../../.."));
        // From /c, "sub" gives /c/sub, the first ".." gives /c, the second gives /, and the third
        // stays at /.
        assertEquals(Arrays.asList("/"), printed("pwd"));
        assertEquals("<<cd,FAIL,directory not found /nosuch", cli.last("cd nosuch"));
    }

    @Test(timeout = 30000)
    public void lsListsDirectory() throws Exception {
        new File(files, "l/sub").mkdirs();
        Files.write(new File(files, "l/a.txt").toPath(), bytes(10));
        assertEquals(Arrays.asList("a.txt", "sub/"), printed("ls l"));
    }

    @Test(timeout = 30000)
    public void mkdirCreatesDirectory() throws Exception {
        assertEquals("<<mkdir,OK", cli.last("mkdir m"));
        assertTrue(new File(files, "m").isDirectory());
    }

    @Test(timeout = 30000)
    public void rmdirRemovesDirectory() throws Exception {
        new File(files, "r").mkdir();
        assertEquals("<<rmdir,OK", cli.last("rmdir r"));
        assertFalse(new File(files, "r").exists());
    }

    @Test(timeout = 30000)
    public void deleteRemovesFile() throws Exception {
        Files.write(new File(files, "x.txt").toPath(), bytes(10));
        assertEquals("<<delete,OK", cli.last("delete x.txt"));
        assertFalse(new File(files, "x.txt").exists());
    }

    /** Larger than one transfer part (3500 bytes); an existing file goes through a temporary file and a rename. */
    @Test(timeout = 30000)
    public void putStoresFileInPartsAndReplacesExisting() throws Exception {
        new File(files, "u").mkdir();
        File host = tmp.newFile();
        // With parts of 3500 bytes, 10000 bytes go as 3500, 3500 and 3000, and 7100 bytes go as
        // 3500, 3500 and 100. The second, shorter file must wholly replace the first, and the
        // listing afterwards shows that no temporary file is left.
        for (int size : new int[]{10000, 7100}) {
            Files.write(host.toPath(), bytes(size));
            // The host path comes first, and the device path, relative to the working directory,
            // comes second.
            assertEquals("<<put,OK", cli.last("put " + host + " u/f.bin"));
            assertArrayEquals(bytes(size), Files.readAllBytes(new File(files, "u/f.bin").toPath()));
        }
        assertEquals(Arrays.asList("f.bin"), Arrays.asList(new File(files, "u").list()));
    }

    @Test(timeout = 30000)
    public void getCopiesFileInPartsAndFailsOnMissing() throws Exception {
        Files.write(new File(files, "g.bin").toPath(), bytes(10000));
        File host = new File(tmp.getRoot(), "copy.bin");
        // For get, the device path comes first and the host path second; the host file does not
        // exist beforehand.
        assertEquals("<<get,OK", cli.last("get g.bin " + host));
        assertArrayEquals(bytes(10000), Files.readAllBytes(host.toPath()));
        assertEquals("<<get,FAIL,file not found /nosuch", cli.last("get nosuch x"));
    }
}
