package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static standin.device.ProxyProcess.device;
import static standin.device.ProxyProcess.freePort;
import static standin.device.ProxyProcess.proxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ams-list, ams-info, ams-run, ams-stop and ams-remove typed on the proxy's CLI, against the
 * stand-in device with two suites installed.
 */
public class AmsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProxyProcess device;
    private ProxyProcess proxy;
    private Cli cli;
    private int cliPort;

    @Before
    public void start() throws Exception {
        File root = tmp.newFolder();
        File suites = new File(root, "suites");
        suites.mkdirs();
        jad(new File(suites, "game.jad"), "MIDlet-Name: Game", "MIDlet-Vendor: Acme", "MIDlet-Version: 1.0.2",
                "MIDlet-Jar-Size: 2048", "MIDlet-1: Game, /icon.png, com.acme.GameMIDlet",
                "MIDlet-2: Scores, , com.acme.ScoresMIDlet");
        jad(new File(suites, "notes.jad"), "MIDlet-Name: Notes", "MIDlet-Vendor: Pad Inc", "MIDlet-Version: 2.1",
                "MIDlet-Jar-Size: 4096", "MIDlet-1: Notes, , org.pad.NotesMIDlet");
        String port = String.valueOf(freePort());
        cliPort = freePort();
        device = device("-port", port, "-root", root.getPath());
        proxy = proxy("-socketPort", port, "-cliport", String.valueOf(cliPort));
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
    public void listNumbersSuitesWithState() throws Exception {
        assertEquals(Arrays.asList("<<ams-list,0.Game|Acme,STOPPED", "<<ams-list,1.Notes|Pad Inc,STOPPED",
                "<<ams-list,OK,2 suites are installed"), cli.run("ams-list"));
    }

    @Test(timeout = 60000)
    public void infoPrintsAttributesOrNotFound() throws Exception {
        assertEquals(Arrays.asList("<<ams-info,SIZE=4096", "<<ams-info,VERSION=2.1", "<<ams-info,NAME=Notes",
                "<<ams-info,VENDOR=Pad Inc", "<<ams-info,URL=null", "<<ams-info,MIDlet-1=org.pad.NotesMIDlet",
                "<<ams-info,OK,success getting info"), cli.run("ams-info 1"));
        assertEquals("<<ams-info,FAIL,not found", cli.last("ams-info 9"));
    }

    @Test(timeout = 60000)
    public void runStartsMidletOnce() throws Exception {
        assertEquals("<<ams-run,OK,started", cli.last("ams-run 0"));
        assertTrue(proxy.output(), proxy.waitFor("MIDlet com.acme.GameMIDlet of Game|Acme is running", 10));
        assertEquals("<<ams-list,0.Game|Acme,RUNNING", cli.run("ams-list").get(0));
        assertEquals("<<ams-run,FAIL,already started", cli.last("ams-run Game|Acme 1"));
        assertEquals("<<ams-run,FAIL,failed to start", cli.last("ams-run nosuch|suite"));
        // the device's final reply (running) reaches the task manager
        assertFalse(proxy.output(), proxy.output().contains("no response listener found"));
    }

    @Test(timeout = 60000)
    public void stopStopsRunningMidletOnly() throws Exception {
        cli.run("ams-run 0");
        assertEquals("<<ams-stop,OK,stopped", cli.last("ams-stop 0"));
        assertEquals("<<ams-list,0.Game|Acme,STOPPED", cli.run("ams-list").get(0));
        assertEquals("<<ams-stop,FAIL,not found", cli.last("ams-stop 0"));
    }

    @Test(timeout = 60000)
    public void removeRemovesSuite() throws Exception {
        assertEquals("<<ams-remove,OK,removed", cli.last("ams-remove 1"));
        assertEquals(Arrays.asList("<<ams-list,0.Game|Acme,STOPPED", "<<ams-list,OK,1 suites are installed"),
                cli.run("ams-list"));
        assertEquals("<<ams-remove,FAIL,not found", cli.last("ams-remove 1"));
    }

    /**
     * Two clients stop the same MIDlet: the one the device answers "not found" must not leave its
     * listener behind to write on later status changes.
     */
    @Test(timeout = 60000)
    public void failedStopLeavesNoListener() throws Exception {
        cli.run("ams-run 0");
        try (Cli other = new Cli(cliPort)) {
            CompletableFuture<List<String>> first = CompletableFuture.supplyAsync(() -> run(cli, "ams-stop 0"));
            run(other, "ams-stop 0");
            first.join();
            // the device answered one of them "not found": that reply came after its "stopped"
            List<String> both = new ArrayList<>(cli.run("ams-list"));
            both.addAll(other.run("ams-list"));
            assumeTrue("both stops reached the device", both.contains("<<ams-stop,FAIL,not found"));
            assertEquals("<<ams-run,OK,started", cli.last("ams-run 0"));
            assertEquals("<<ams-list,0.Game|Acme,RUNNING", cli.run("ams-list").get(0));
            assertEquals("<<ams-list,0.Game|Acme,RUNNING", other.run("ams-list").get(0));
        }
    }

    private static List<String> run(Cli cli, String line) {
        try {
            return cli.run(line);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void jad(File file, String... lines) throws Exception {
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }
}
