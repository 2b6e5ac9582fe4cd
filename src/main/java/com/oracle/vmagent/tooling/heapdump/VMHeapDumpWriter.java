/*
 * Base for heap dump writers. The constructor resolves the output file from a path and name, and
 * captures heap capacity, start and top from the model and the dump. Subclasses implement write()
 * and call heapContains() to filter nodes by address.
 */
package com.oracle.vmagent.tooling.heapdump;

import com.oracle.vmagent.util.Unsigned;
import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;

import java.io.File;
import java.io.IOException;

public abstract class VMHeapDumpWriter {
    protected final VMHeapDump vmHeapDump;
    protected final File vmHeapDumpFile;
    protected final int heapCapacity;
    protected final long heapStart;
    protected final long heapTop;

    public VMHeapDumpWriter(VMHeapDump vmHeapDump, String path, String name) {
        this.vmHeapDump = vmHeapDump;
        this.vmHeapDumpFile = new File(path, name);
        VMModel vmModel = vmHeapDump.getVMModel();
        this.heapCapacity = vmModel.getHeapCapacity();
        this.heapStart = Unsigned.ADDR(vmModel.getHeapStart());
        this.heapTop = Unsigned.ADDR(vmHeapDump.getHeapTop());
    }

    /**
     * The range is inclusive at both ends, so an address equal to heapTop still counts. The
     * comparison uses the value returned by Unsigned.ADDR, the same conversion applied to
     * heapStart and heapTop.
     */
    boolean heapContains(int clientAddr) {
        long addr = Unsigned.ADDR(clientAddr);
        // address 0xC is accepted in addition to the heap range
        return (addr <= heapTop && addr >= heapStart) || addr == VMHeapDump.ROOT_ADDR;
    }

    boolean heapContains(VMObject obj) {
        return heapContains(obj.getAddress());
    }

    boolean heapContains(VMHeapDumpNode node) {
        return heapContains(node.getAddress());
    }

    abstract void write() throws IOException;
}
