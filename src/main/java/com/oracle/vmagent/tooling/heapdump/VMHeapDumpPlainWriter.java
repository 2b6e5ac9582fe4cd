/*
 * Writes a heap dump as human-readable text: a header of '#' lines with heap and compiler-area
 * figures, then one line per node lying inside the heap, each followed by indented "->" lines for
 * its references. The constructor opens the output stream on the file chosen by the base class.
 * write() drives the whole pass: it calls dumpHeader() first and closes the stream at the end, so
 * the stream is not usable after write() returns. Null references are listed only when the
 * dumpNullRefs flag was set.
 */
package com.oracle.vmagent.tooling.heapdump;

import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.Unsigned;
import com.oracle.vmagent.vmmodel.CompilerArea;
import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

public class VMHeapDumpPlainWriter extends VMHeapDumpWriter {
    private final PrintStream out;
    /**
     * When false, null entries in a node's reference list are skipped instead of being printed as
     * the null placeholder.
     */
    private final boolean dumpNullRefs;

    public VMHeapDumpPlainWriter(VMHeapDump vmHeapDump, boolean dumpNullRefs, String path, String name) throws FileNotFoundException {
        super(vmHeapDump, path, name);
        this.dumpNullRefs = dumpNullRefs;
        Logger.debug("Opening heap dump: %s", vmHeapDumpFile.getPath());
        // Opening the stream here means a missing or unwritable directory fails construction with
        // FileNotFoundException rather than failing later in write().
        this.out = new PrintStream(vmHeapDumpFile);
    }

    String getCopyright() {
        // The year comes from the current clock at write time, not from the dump itself.
        return String.format("Copyright (c) %d, Example Systems and/or its affiliates. All rights reserved.", Calendar.getInstance().get(Calendar.YEAR));
    }

    void dumpHeader() {
        out.println("# ");
        out.println("# " + getCopyright());
        out.println("# ");
        out.println("# ");

        out.println("# Java heap dump by CLDC HI VM");
        out.println("# ");
        out.println("# generated on:        " + Calendar.getInstance().getTime());

        out.printf("# heap capacity:       %,d bytes\n", heapCapacity);
        out.printf("# heap start:          0x%08x\n", heapStart);
        // Heap end is start plus capacity; for example, start 0x00100000 and capacity 65,536 print
        // 0x00110000.
        out.printf("# heap end:            0x%08x\n", heapStart + heapCapacity);
        out.printf("# heap top:            0x%08x\n", heapTop);

        // The occupied and free sizes split the capacity at heapTop, so the two figures add up to
        // heapCapacity.
        out.printf("# heap start to top:   %,d bytes (occupied)\n", heapTop - heapStart);
        out.printf("# heap top to end:     %,d bytes (free)\n", heapStart + heapCapacity - heapTop);

        CompilerArea compilerArea = vmHeapDump.getVMModel().getCompilerArea();
        // The compiler-area block is printed only when the model has a compiler area; otherwise
        // the header goes straight to its closing line.
        if (compilerArea != null) {
            int compilerAreaStart = compilerArea.getStart();
            int compilerAreaTop = compilerArea.getTop();
            out.println("# ");
            out.printf("# compiler area start: 0x%08x\n", compilerAreaStart);
            out.printf("# compiler area top:   0x%08x\n", compilerAreaTop);
            // Both addresses go through Unsigned.ADDR before subtracting, the same conversion the
            // base class applies to heapStart and heapTop.
            out.printf("# compiler area size:  %,d bytes\n", Unsigned.ADDR(compilerAreaTop) - Unsigned.ADDR(compilerAreaStart));
            out.printf("# compiler cache size: %,d methods\n", compilerArea.count());
        }

        out.println("# ");
    }

    private String nodeText(VMHeapDumpNode node) {
        // A null reference renders as a zero address with size 0 and the text <null>, keeping the
        // same layout as a real node line.
        if (node == null) {
            return "0x00000000 (0) <null>";
        }
        int addr = node.getAddress();
        VMObject obj = node.getObj();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("0x%08x ", addr));
        // A node with no object still shows its address but prints <unknown> in place of size and
        // text; for example, an object of size 24 at 0x00101000 gives "0x00101000 (24) " followed
        // by the object's toString.
        sb.append(obj != null ? ("(" + obj.getSize() + ") " + obj) : "<unknown>");
        return sb.toString();
    }

    @Override
    public void write() throws IOException {
        dumpHeader();
        for (VMHeapDumpNode node : vmHeapDump.getNodes()) {
            // Nodes that fail heapContains are left out entirely, together with their reference
            // lines.
            if (!heapContains(node)) {
                continue;
            }

            StringBuilder nodeSB = new StringBuilder();
            nodeSB.append(nodeText(node));
            for (VMHeapDumpAttr attr : node.getAttrs()) {
                switch (attr.getType()) {
                    case VMHeapDump.TASK_BOUNDARY_ATTR: {
                        int taskId = attr.getIntValue();
                        // The task marker is inserted at the front, so it precedes the address
                        // even when other attributes were appended earlier.
                        nodeSB.insert(0, String.format("^^^^^^^^^^^^^^^^^^[task %d]^^^^^^^^^^^^^^^ ", taskId));
                        break;
                    }
                    case VMHeapDump.ARRAY_LENGTH_ATTR: {
                        int length = attr.getIntValue();
                        nodeSB.append(String.format(" [%d]", length));
                        break;
                    }
                    // Both class attributes carry a JavaClass value and are rendered the same way,
                    // by class name.
                    case VMHeapDump.CLASS_ADDR_ATTR:
                    case VMHeapDump.CLASS_ID_ATTR: {
                        JavaClass klass = (JavaClass) attr.getValue();
                        nodeSB.append(" for ").append(klass.getName());
                        break;
                    }
                    case VMHeapDump.STACK_THREAD_ATTR: {
                        VMThread thread = (VMThread) attr.getValue();
                        nodeSB.append(" for ").append(thread);
                        break;
                    }
                    case VMHeapDump.SYMBOL_ATTR: {
                        String dbg = (String) attr.getValue();
                        nodeSB.append(String.format(" \"%s\"", dbg));
                        break;
                    }
                    case VMHeapDump.STRING_ATTR: {
                        String descr = (String) attr.getValue();
                        nodeSB.append(String.format(" \"%s\"", descr));
                        break;
                    }
                    // An unrecognised attribute is logged and otherwise ignored, so the node line
                    // is still printed.
                    default:
                        Logger.error("Unknown attribute of heap dump node " + node);
                }
            }
            out.println(nodeSB.toString());
            // References are printed with nodeText and are not filtered by heapContains, so
            // targets outside the heap still appear here even though their own lines were skipped.
            for (VMHeapDumpNode ref : node.getRefs()) {
                if (ref == null && !dumpNullRefs) {
                    continue;
                }
                out.println("  -> " + nodeText(ref));
            }
        }
        // Closing here flushes the text; an exception thrown earlier in the loop leaves the stream
        // open.
        out.close();
    }
}
