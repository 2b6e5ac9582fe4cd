/*
 * Base for per-object HPROF records. The constructor takes the id and the byte size from the heap
 * dump node and its object, and copies the node's references into an int array of addresses.
 * Subclasses write the object's own subrecord. The root flag, set separately through setRoot(),
 * decides whether writeRootSubtags emits a root entry.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

import com.oracle.vmagent.tooling.heapdump.VMHeapDumpNode;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;

public abstract class HPROFObjectDump {
     final VMHeapDumpNode node;

    final int id;
    /**
     * False until setRoot() is called; only then does writeRootSubtags produce output.
     */
    boolean root;
    int[] refs;
     /**
      * Byte size of the object by default; the array subclasses overwrite it with the element
      * count.
      */
     int size;

    public int getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public int[] getRefs() {
        return refs;
    }

    public VMHeapDumpNode getNode() {
        return node;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot() {
        this.root = true;
    }

    public HPROFObjectDump(VMHeapDumpNode node) {
        this.id = node.getAddress();
        // The node must carry an object, since its size is read here.
        this.size = node.getObj().getSize();
        this.node = node;
        setRefs();
    }

    private void setRefs() {
        Collection<VMHeapDumpNode> refList = node.getRefs();
        this.refs = new int[refList.size()];
        int i = 0;
        for (VMHeapDumpNode refNode : refList) {
            // A null reference becomes address 0, keeping the array the same length and order as
            // the node's reference list.
            this.refs[i++] = refNode != null ? refNode.getAddress() : 0;
        }
    }

    public void printRefs(PrintStream out) {
        for (int aRef : refs) {
            out.printf("  -> ref: 0x%08x\n", aRef);
        }
    }

    public void print(PrintStream out) {
        out.printf("object: 0x%08x size=%d, refs=%d\n", id, size, refs.length);
        printRefs(out);
    }

    public void writeRootSubtags(HPROFWriter hprofWriter) throws IOException {
        //
        // [u1]   HPROF_GC_ROOT_UNKNOWN
        // [id]   object ID
        //
        if (root) {
            hprofWriter.write_u1(HPROFWriter.HPROF_GC_ROOT_UNKNOWN);
            hprofWriter.write_u4(id);
        }
    }

    public abstract void writeObjectDump(HPROFWriter hprofWriter) throws IOException;
}
