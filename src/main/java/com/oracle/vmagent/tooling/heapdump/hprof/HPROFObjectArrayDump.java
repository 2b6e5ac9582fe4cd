/*
 * Emits an object array as an HPROF object-array subrecord. The constructor replaces the inherited
 * byte size with the element count, and writeObjectDump writes each reference collected from the
 * node as one element.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

import com.oracle.vmagent.tooling.heapdump.VMHeapDumpNode;

import java.io.IOException;
import java.io.PrintStream;

public class HPROFObjectArrayDump extends HPROFObjectDump {
    int arrayClassId;

    public int getArrayClassId() {
        return arrayClassId;
    }

    public HPROFObjectArrayDump(VMHeapDumpNode node, int arrayClassId, int length) {
        super(node);
        // From here on, size means the number of elements, not bytes, overwriting the object size
        // set by the base constructor.
        this.size = length;
        this.arrayClassId = arrayClassId;
    }

    public void print(PrintStream out) {
        out.printf("object_array: 0x%08x class=0x%08x, length=%d\n", id, arrayClassId, size);
        printRefs(out);
    }

    public void writeObjectDump(HPROFWriter hprofWriter) throws IOException {
        //
        //     [u1]  HPROF_GC_OBJ_ARRAY_DUMP
        //     [id]  array object ID
        //     [u4]  stack trace serial number
        //     [u4]  number of elements
        //     [id]  array class object ID
        //     [id]*  array data
        //
        hprofWriter.write_u1(HPROFWriter.HPROF_GC_OBJ_ARRAY_DUMP); // HPROF_GC_OBJ_ARRAY_DUMP
        hprofWriter.write_id(id);
        hprofWriter.write_u4(0);    // no stack traces
        hprofWriter.write_u4(size);
        hprofWriter.write_id(arrayClassId);
        for (int ref : refs) {
            // Null elements are written as 0, the value the base class stored for them in refs.
            hprofWriter.write_u4(ref);
        }
        // A length that differs from the number of collected references raises
        // IllegalStateException once the elements are written.
        if (refs.length != size) {
            throw new IllegalStateException("Inconsistent object arrray state: " + id);
        }
    }
}
