package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The VM tooling through the proxy jar and its CLI against the stand-in device's simulated VM
 * (-vm, ROM map in stubs/configs): dumpheap's files, and -mlog, -clog, -tree with the statistics
 * at the end of the session.
 */
public class ToolingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProxyProcess device;
    private ProxyProcess proxy;
    private Cli cli;
    private File work;

    /**
     * The device's -port and the proxy's -socketPort get the same value, so the proxy connects to
     * this device; the extra flags follow the fixed ones. The CLI opens only after the proxy
     * prints "is ready" and the device prints "VM idle", each awaited with a limit of 30.
     */
    private void start(String... proxyArgs) throws Exception {
        String port = String.valueOf(ProxyProcess.freePort());
        int cliPort = ProxyProcess.freePort();
        work = tmp.newFolder("work");
        device = ProxyProcess.device("-port", port, "-vm", "none");
        List<String> args = new ArrayList<>(Arrays.asList("-socketPort", port, "-cliport", String.valueOf(cliPort),
                "-configs", "stubs/configs", "-work", work.getPath()));
        args.addAll(Arrays.asList(proxyArgs));
        proxy = ProxyProcess.proxy(args.toArray(new String[0]));
        assertTrue(proxy.output(), proxy.waitFor("is ready", 30));
        assertTrue(device.output(), device.waitFor("VM idle", 30));
        cli = new Cli(cliPort);
    }

    @After
    public void stop() throws Exception {
        if (cli != null) {
            cli.close();
        }
        proxy.close();
        device.close();
    }

    @Test(timeout = 60000)
    public void dumpHeapWritesTheDevicesObjectsAndAnHprofFile() throws Exception {
        start("-dumpNullRefs");
        assertEquals("<<dumpheap,OK", cli.last("dumpheap"));
        String text = new String(Files.readAllBytes(new File(work, "vmheapDump.txt").toPath()), StandardCharsets.UTF_8);
        // the list node4 -> node2 -> node0 -> null, each node with its label
        assertTrue(text, text.matches("(?s).*instance of java/lang/String \"node4\"\n  -> \\S+ \\(20\\) instance of char\\[\\]\n"
                + "\\S+ \\(16\\) instance of demo/Node\n  -> \\S+ \\(16\\) instance of demo/Node\n  -> \\S+ \\(16\\) instance of java/lang/String\n.*"));
        // With -dumpNullRefs, the last node's empty reference is expected as a line with address
        // 0x00000000 and size 0.
        assertTrue(text, text.contains("instance of demo/Node\n  -> 0x00000000 (0) <null>\n"));
        Map<String, Integer> instances = readHprof(new File(work, "vmheapDump.hprof"));
        // Keys are a class name, a space and the summed field bytes, so three 16-byte Node
        // instances give "demo/Node 16" mapped to 3.
        assertEquals(instances.toString(), Integer.valueOf(3), instances.get("demo/Node 16"));
        assertEquals(instances.toString(), Integer.valueOf(3), instances.get("java/lang/String 16"));
    }

    @Test(timeout = 60000)
    public void logsAndListsCoverTheDevicesRun() throws Exception {
        start("-mlog", "-clog", "-tree");
        assertEquals("<<shutdown,OK,device will shutdown!", cli.last("shutdown"));
        // The shutdown answer ends the session, and the statistics are then awaited in the proxy's
        // output, each with a limit of 10.
        assertTrue(proxy.output(), proxy.waitFor("Hot methods list", 10));
        assertTrue(proxy.output(), proxy.waitFor("method demo/Main.main([Ljava/lang/String;)V", 10));
        assertTrue(proxy.output(), proxy.waitFor("Total bytes received", 10));
        String log = new String(Files.readAllBytes(new File(work, "vmmodelLog.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("ROM data loaded succeed: true"));
        assertTrue(log, log.contains("MethodEntry: method demo/Main.build(I)V"));
        assertTrue(log, log.contains("VM_DISPOSE"));
        // both tasks' calls, with their exits
        List<String> calls = Files.readAllLines(new File(work, "callLog.txt").toPath());
        assertTrue(calls.toString(), calls.contains("1.0 demo/Main.main([Ljava/lang/String;)V"));
        assertTrue(calls.toString(), calls.contains("2.2    java/lang/String.<init>([C)V"));
        // This is compared exactly, so the call log must end with this entry.
        assertEquals(calls.toString(), "2.2 .", calls.get(calls.size() - 1));
    }

    /**
     * Reads an HPROF file as a reader of the format does: header, records, heap dump sub-records
     * (each instance's field bytes as its classes declare them).
     *
     * @return instance counts by class name and instance size
     */
    private static Map<String, Integer> readHprof(File file) throws IOException {
        // Ids are read as ints because the header must declare 4-byte identifiers. fieldBytes
        // holds only the bytes of a class's own instance fields, not those of its superclasses.
        Map<Integer, String> strings = new HashMap<>();
        Map<Integer, Integer> names = new HashMap<>();
        Map<Integer, Integer> supers = new HashMap<>();
        Map<Integer, Integer> fieldBytes = new HashMap<>();
        List<int[]> instances = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] version = new byte[19];
            in.readFully(version);
            assertEquals("JAVA PROFILE 1.0.1\0", new String(version, StandardCharsets.US_ASCII));
            assertEquals(4, in.readInt());
            in.readLong();
            // Each record is a tag byte, a skipped 4-byte time and a 4-byte body length. read()
            // gives -1 at end of file, and parsing the body from its own stream keeps sub-records
            // inside it.
            for (int tag; (tag = in.read()) >= 0; ) {
                in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(body));
                switch (tag) {
                    case 0x01: strings.put(r.readInt(), new String(body, 4, body.length - 4, StandardCharsets.UTF_8)); break;
                    // A load-class body holds a serial, the class object id, a stack trace serial
                    // and the name string id; only the two ids are kept.
                    case 0x02: r.readInt(); int id = r.readInt(); r.readInt(); names.put(id, r.readInt()); break;
                    case 0x0C:
                        while (r.available() > 0) {
                            int sub = r.read();
                            switch (sub) {
                                case 0xFF: case 0x05: r.readInt(); break;
                                case 0x20: {
                                    int klass = r.readInt();
                                    r.readInt();
                                    supers.put(klass, r.readInt());
                                    // Skips five ids (class loader, signers, protection domain and
                                    // two reserved) and the 4-byte instance size; no constant pool
                                    // entries or static fields may follow.
                                    r.skipBytes(4 * 5 + 4);
                                    assertEquals(0, r.readShort());
                                    assertEquals(0, r.readShort());
                                    int bytes = 0;
                                    for (int n = r.readShort(); n > 0; n--) {
                                        assertTrue(strings.containsKey(r.readInt()));
                                        int type = r.read();
                                        // Sizes for 4-byte ids are object (2) 4, long (11) 8 and
                                        // byte (8) 1. Any other type adds -1000, so the length
                                        // check below fails for instances of that class.
                                        bytes += type == 2 ? 4 : type == 11 ? 8 : type == 8 ? 1 : -1000;
                                    }
                                    fieldBytes.put(klass, bytes);
                                    break;
                                }
                                case 0x21: {
                                    int object = r.readInt();
                                    r.readInt();
                                    int klass = r.readInt();
                                    int length = r.readInt();
                                    r.skipBytes(length);
                                    instances.add(new int[]{object, klass, length});
                                    break;
                                }
                                case 0x22: r.readInt(); r.readInt(); int length = r.readInt(); r.readInt(); r.skipBytes(4 * length); break;
                                case 0x23: r.readInt(); r.readInt(); int count = r.readInt(); int type = r.read();
                                    r.skipBytes(count * (type == 5 ? 2 : type == 4 || type == 8 ? 1 : type == 7 || type == 11 ? 8 : 4)); break;
                                default: throw new AssertionError("heap dump sub-record " + sub);
                            }
                        }
                        break;
                    // Tag 0x0E is the control-settings record, a 4-byte flags word and a 2-byte
                    // stack depth.
                    case 0x0E: assertEquals(6, body.length); break;
                    default: throw new AssertionError("record " + tag);
                }
            }
        }
        Map<String, Integer> counts = new HashMap<>();
        for (int[] instance : instances) {
            int bytes = 0;
            // Walks the class and its superclasses until a superclass id of 0, so each class on
            // the chain needs a class dump. For example, a long (8) plus a superclass with two
            // object fields (4 each) gives 16, which must equal the instance's stated length.
            for (Integer klass = instance[1]; klass != 0; klass = supers.get(klass)) {
                bytes += fieldBytes.get(klass);
            }
            assertEquals("fields of 0x" + Integer.toHexString(instance[0]), instance[2], bytes);
            counts.merge(strings.get(names.get(instance[1])) + " " + bytes, 1, Integer::sum);
        }
        return counts;
    }
}
