// Stand-in for the device's VM: a small simulated VM reporting its activity as VM-model records, for running the proxy's VM tooling without a device.
package standin.device;

import com.oracle.midp.proxy.DumpHeapCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.vmagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A small simulated VM, started with {@code -vm none|cpu|memory|cpu,memory} (the profiling flags of
 * its tasks). Its ROM is fixed and mapped by stubs/configs/ROMMap_5eed0001.txt (give the proxy
 * {@code -configs stubs/configs}): the far classes, java/lang/Object, java/lang/String, char[],
 * Object[] and two ROM methods. At every boot it runs a demo application in task 1, which exits,
 * then in task 2, which stays alive until the VM is disposed: two threads, the classes it loads
 * (demo/Main, demo/Node, demo/Node[]), a list of labelled nodes, some garbage, a sleep and a GC.
 * All of it goes to the proxy in the session's packet stream as VM-model records.
 */
public class SimulatedVM {
    private static final int VERSION = 0x00010007;
    private static final int ROM_INFO = 0x17;
    private static final int VM_DISPOSE = 0x27;
    private static final int GC = 0x37;
    private static final int SYMBOL = 0x47;
    private static final int METHOD_EXIT = 0x57;
    private static final int TASK_EVENT = 0x67;
    private static final int LAST_OBJECT_SIZE = 0x87;
    private static final int HEAP_DUMP = 0xA7;
    private static final int VM_SLEEP = 0xC7;
    private static final int TASK_START = 1;
    private static final int TASK_EXIT = 2;
    private static final int PROFILE_METHODS = 0x10;
    private static final int PROFILE_OBJECTS = 0x20;
    /** Heap dump attributes: task boundary, array length, string (their values in the high 16 bits). */
    private static final int TASK_BOUNDARY_ATTR = 7;
    private static final int ARRAY_LENGTH_ATTR = 11;
    private static final int STRING_ATTR = 31;
    private static final int ROOT_NODE = 13;
    /** A node header beyond any heap: ends the heap dump. */
    private static final int END_OF_DUMP = 0xFFFFFFFD;
    /** MIXED_OOP descriptor of a thread (bits 8-15: its task). */
    private static final int THREAD_OOP = 11;

    private static final int CRC = 0x5eed0001;
    private static final int TEXT0 = 0x00010000;
    private static final int TEXT0_LENGTH = 0x100;
    private static final int DATA = 0x00020000;
    private static final int HEAP = 0x00100000;
    private static final int HEAP_SIZE = 0x10000;
    /** Timestamps are device microseconds (see DeviceSession.packet). */
    private static final int TICKS_PER_SECOND = 1000000;

    /** An object of the ROM or of the heap. */
    private static final class Obj {
        int address;
        final int size;
        final Obj blueprint;
        final String name;
        Obj[] refs = {};
        int length = -1;
        String text;
        int task;
        /** Frames on a thread's stack. */
        int depth;

        Obj(int address, int size, Obj blueprint, String name) {
            this.address = address;
            this.size = size;
            this.blueprint = blueprint;
            this.name = name;
        }
    }

    // The ROM, as ROMMap_5eed0001.txt maps it: class ids 0..3
    private static final Obj INSTANCE_CLASS_FAR = rom(0x10, "instance_class");
    private static final Obj METHOD_FAR = rom(0x20, "method");
    private static final Obj OBJ_ARRAY_CLASS_FAR = rom(0x30, "obj_array_class");
    private static final Obj MIXED_OOP_FAR = rom(0x50, "mixed_oop");
    private static final Obj STRING = rom(0x80, "java/lang/String");
    private static final Obj CHARS = rom(0xa0, "char[]");
    private static final Obj OBJECT_INIT = rom(0xe0, "java/lang/Object.<init>()V");
    private static final Obj STRING_INIT = rom(0xf0, "java/lang/String.<init>([C)V");
    private static final int STRING_ID = 1;

    private static Obj rom(int offset, String name) {
        return new Obj(TEXT0 + offset, 0, null, name);
    }

    private final int flags;
    private final ByteArrayOutputStream words = new ByteArrayOutputStream();

    // State of the running VM, reset at boot
    private DeviceSession session;
    private boolean disposed = true;
    private List<Obj> heap = new ArrayList<>();
    private final List<Obj> roots = new ArrayList<>();
    private int top;
    private boolean lastSized;
    private int task;
    /** The task running (and not exited), 0 if none. */
    private int alive;
    private Obj current;

    SimulatedVM(String profile) {
        flags = (profile.contains("cpu") ? PROFILE_METHODS : 0) | (profile.contains("memory") ? PROFILE_OBJECTS : 0);
    }

    /**
     * Boots the VM on a new session: ROM info, then the demo application on a thread of its own.
     */
    synchronized void boot(DeviceSession s) {
        session = s;
        disposed = false;
        heap = new ArrayList<>();
        roots.clear();
        top = HEAP;
        lastSized = true;
        alive = 0;
        words.reset();
        Thread vm = new Thread(() -> run(s), "simulated VM");
        vm.setDaemon(true);
        vm.start();
    }

    private synchronized void run(DeviceSession s) {
        try {
            word(VERSION);
            word(ROM_INFO | 3 << 16);
            // segments HEAP, DATA, TEXT0 as (start, end)
            word(HEAP);
            word(HEAP);
            word(DATA);
            word(DATA);
            word(TEXT0);
            word(TEXT0 + TEXT0_LENGTH);
            word(CRC);
            word(TICKS_PER_SECOND);
            word(0);
            word(HEAP);
            word(HEAP_SIZE);
            Logger.info("VM booted, heap at 0x%08x", HEAP);
            pause(s, 20);
            demo(s, 1, true);
            demo(s, 2, false);
            Logger.info("VM idle");
        } catch (IOException e) {
            Logger.info("VM stopped: " + e.getMessage());
        }
    }

    /**
     * The demo application in a task: main() has a worker make some garbage, builds a list of five
     * labelled nodes (the even ones also in a table), drops the odd ones, sleeps and collects.
     */
    private void demo(DeviceSession s, int t, boolean exit) throws IOException {
        task = t;
        alive = t;
        word(TASK_EVENT | t << 16 | (TASK_START | flags) << 24);
        Obj mainThread = thread(t);
        Obj worker = thread(t);
        switchTo(mainThread);
        Obj main = method("main", 'V', '[', -STRING_ID);
        Obj build = method("build", 'V', 'I');
        Obj label = method("label", -STRING_ID, 'I');
        Obj work = method("work", 'V');
        instanceClass("demo/Main", 4, 4, 0);
        Obj nodeInit = method("<init>", 'V', 'I', -STRING_ID);
        Obj node = instanceClass("demo/Node", 5, 16, 2);
        Obj nodes = alloc(OBJ_ARRAY_CLASS_FAR, 16, "demo/Node[]");
        word(6 | 5 << 16);
        roots.add(nodes);
        enter(main);
        pause(s, 5);

        switchTo(worker);
        enter(work);
        for (int i = 0; i < 3; i++) {
            string("tmp" + i);
            pause(s, 2);
        }
        exit();
        switchTo(mainThread);
        pause(s, 5);

        enter(build);
        Obj table = alloc(nodes, 24, null);
        table.length = 4;
        table.refs = new Obj[4];
        Obj head = null;
        for (int i = 0; i < 5; i++) {
            enter(label);
            Obj text = string("node" + i);
            exit();
            Obj n = alloc(node, 16, null);
            n.refs = new Obj[]{head, text};
            enter(nodeInit);
            enter(OBJECT_INIT);
            exit();
            exit();
            head = n;
            if (i % 2 == 0) {
                table.refs[i / 2] = n;
            }
            pause(s, 3);
        }
        exit();
        // drop the odd nodes: node4 -> node2 -> node0
        head.refs[0] = head.refs[0].refs[0];
        head.refs[0].refs[0] = head.refs[0].refs[0].refs[0];
        roots.add(table);
        roots.add(head);
        pause(s, 5);

        word(VM_SLEEP);
        pause(s, 10);
        gc();
        pause(s, 5);
        if (exit) {
            exit();
            pause(s, 5);
            exitTask();
            pause(s, 5);
        } else {
            word(VM_SLEEP);
            pause(s, 0);
        }
    }

    /**
     * On DumpHeapCommand: a GC first when asked, a HEAP_DUMP of the current heap, then status 1
     * (an error status while no VM runs).
     */
    void dumpHeap(DumpHeapCommand request, CommandChannel channel) throws Exception {
        synchronized (this) {
            if (disposed) {
                channel.send(new DumpHeapCommand(request, ProxyCommand.STATUS_GENERIC_ERROR));
                return;
            }
            if (request.gc) {
                gc();
            }
            sizeLast();
            word(HEAP_DUMP);
            word(top);
            word(ROOT_NODE);
            for (Obj root : roots) {
                word(root.address);
            }
            int boundary = -1;
            for (Obj o : heap) {
                word(o.address | 1);
                if (o.task != boundary) {
                    boundary = o.task;
                    word(TASK_BOUNDARY_ATTR | o.task << 16);
                }
                if (o.length >= 0) {
                    word(ARRAY_LENGTH_ATTR | o.length << 16);
                }
                if (o.text != null) {
                    word(STRING_ATTR | o.text.length() << 16);
                    bytes(o.text.getBytes(StandardCharsets.UTF_16LE));
                }
                for (Obj ref : o.refs) {
                    word(ref == null ? 0 : ref.address);
                }
            }
            word(END_OF_DUMP);
            flush(session);
            Logger.info("Heap dumped: %d objects", heap.size());
        }
        channel.send(new DumpHeapCommand(request, ProxyCommand.STATUS_OK));
    }

    /** Heap usage and limit in bytes (for resource info, channel 9). */
    synchronized int[] heap() {
        return new int[]{top - HEAP, HEAP_SIZE};
    }

    /**
     * Ends the VM, as on shutdown or restart: the running task's threads unwind and it exits, then
     * VM_DISPOSE.
     */
    synchronized void dispose() throws IOException {
        if (!disposed) {
            disposed = true;
            if (alive != 0) {
                for (Obj thread : new ArrayList<>(roots)) {
                    if (thread.blueprint == MIXED_OOP_FAR && thread.depth > 0) {
                        switchTo(thread);
                        while (current.depth > 0) {
                            exit();
                        }
                    }
                }
                flush(session);
                exitTask();
            }
            word(VM_DISPOSE);
            flush(session);
            notifyAll();
            Logger.info("VM disposed");
        }
    }

    private void exitTask() {
        int t = alive;
        word(TASK_EVENT | t << 16 | (TASK_EXIT | flags) << 24);
        roots.removeIf(o -> o.task == t);
        alive = 0;
    }

    private void switchTo(Obj thread) {
        current = thread;
        word(thread.address);
    }

    private void enter(Obj method) {
        current.depth++;
        word(method.address);
    }

    private void exit() {
        current.depth--;
        word(METHOD_EXIT);
    }

    private Obj thread(int t) throws IOException {
        Obj thread = alloc(MIXED_OOP_FAR, 32, "Thread");
        word(THREAD_OOP | t << 8);
        roots.add(thread);
        return thread;
    }

    /**
     * A METHOD record (it belongs to the next class record): name, then the signature symbol: two
     * bytes, the return type, the parameters; a type is a descriptor character or, as a negative
     * value, a class id of two bytes.
     */
    private Obj method(String name, int... types) throws IOException {
        Obj method = alloc(METHOD_FAR, 16, name);
        symbol(name.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        signature.write(0);
        signature.write(0);
        for (int type : types) {
            if (type < 0) {
                signature.write(0x80 | -type >> 7);
                signature.write(0x80 | -type & 0x7f);
            } else {
                signature.write(type);
            }
        }
        symbol(signature.toByteArray());
        roots.add(method);
        return method;
    }

    /**
     * An INSTANCE_CLASS record: name; super id (java/lang/Object) and type id; reference count,
     * instance size and the real-class bit.
     */
    private Obj instanceClass(String name, int id, int instanceSize, int refCount) throws IOException {
        Obj klass = alloc(INSTANCE_CLASS_FAR, 24, name);
        symbol(name.getBytes(StandardCharsets.US_ASCII));
        word(id << 16);
        word(refCount | instanceSize << 16 | 1 << 31);
        roots.add(klass);
        return klass;
    }

    /** A String and its char[], then String.&lt;init&gt; calling Object.&lt;init&gt; (both ROM). */
    private Obj string(String value) throws IOException {
        Obj chars = alloc(CHARS, 8 + (2 * value.length() + 3 & ~3), null);
        chars.length = value.length();
        Obj string = alloc(STRING, 16, null);
        string.text = value;
        string.refs = new Obj[]{chars};
        enter(STRING_INIT);
        enter(OBJECT_INIT);
        exit();
        exit();
        return string;
    }

    /** A new object at the heap top: its blueprint's address, then its own. */
    private Obj alloc(Obj blueprint, int size, String name) throws IOException {
        Obj o = new Obj(top, size, blueprint, name);
        o.task = task;
        top += size;
        heap.add(o);
        lastSized = false;
        word(blueprint.address);
        word(o.address);
        return o;
    }

    /**
     * Collects the objects unreachable from the roots below the last reachable one, slides the
     * others down and reports it: heap start, top, the freed ranges, 0.
     */
    private void gc() {
        Set<Obj> live = Collections.newSetFromMap(new IdentityHashMap<>());
        live.addAll(roots);
        Deque<Obj> todo = new ArrayDeque<>(roots);
        while (!todo.isEmpty()) {
            for (Obj ref : todo.pop().refs) {
                if (ref != null && live.add(ref)) {
                    todo.push(ref);
                }
            }
        }
        int last = -1;
        for (int i = 0; i < heap.size(); i++) {
            last = live.contains(heap.get(i)) ? i : last;
        }
        word(GC);
        word(HEAP);
        word(top);
        List<Obj> kept = new ArrayList<>();
        int freed = 0;
        int from = 0;
        for (int i = 0; i < heap.size(); i++) {
            Obj o = heap.get(i);
            if (i < last && !live.contains(o)) {
                from = from == 0 ? o.address : from;
                freed += o.size;
                if (i + 1 == last || live.contains(heap.get(i + 1))) {
                    word(from);
                    word(o.address + o.size);
                    from = 0;
                }
            } else {
                o.address -= freed;
                kept.add(o);
            }
        }
        word(0);
        Logger.info("GC: %d objects, %d bytes freed", heap.size() - kept.size(), freed);
        heap = kept;
        top -= freed;
    }

    private void symbol(byte[] bytes) {
        word(SYMBOL | bytes.length << 16);
        bytes(bytes);
    }

    private void bytes(byte[] bytes) {
        words.write(bytes, 0, bytes.length);
        for (int i = bytes.length; i % 4 != 0; i++) {
            words.write(0);
        }
    }

    private void word(int w) {
        words.write(w);
        words.write(w >> 8);
        words.write(w >> 16);
        words.write(w >> 24);
    }

    /** The last object's size, unless the proxy has it (from the next object or an earlier report). */
    private void sizeLast() {
        if (!lastSized) {
            word(LAST_OBJECT_SIZE | heap.get(heap.size() - 1).size << 8);
            lastSized = true;
        }
    }

    /** Sends the records so far as one packet (the last object sized). */
    private void flush(DeviceSession s) throws IOException {
        sizeLast();
        byte[] packet = words.toByteArray();
        words.reset();
        s.packet(packet, packet.length);
    }

    /** Sends the records so far, then runs for a while (other threads may use the VM meanwhile). */
    private void pause(DeviceSession s, int ms) throws IOException {
        flush(s);
        try {
            wait(Math.max(ms, 1));
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        if (disposed || session != s) {
            throw new IOException("disposed");
        }
    }
}
