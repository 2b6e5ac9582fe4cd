/*
 * Emits a primitive array as an HPROF primitive-array subrecord carrying the element count and the
 * type code. The data section is filled by write_padding with the matching byte length rather than
 * with element values.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

import com.oracle.vmagent.tooling.heapdump.VMHeapDumpNode;

import java.io.IOException;
import java.io.PrintStream;

public class HPROFPrimitiveArrayDump extends HPROFObjectDump {
    final HPROFBasicType elemType;

    public HPROFBasicType getElemType() {
        return elemType;
    }

    public HPROFPrimitiveArrayDump(VMHeapDumpNode node, HPROFBasicType elemType, int length) {
        super(node);
        // Replaces the object's byte size with the element count.
        this.size = length;
        this.elemType = elemType;
    }

    public void print(PrintStream out) {
        out.printf("primitive_array: 0x%08x elem=%s, length=%d\n", id, elemType.name(), size);
        printRefs(out);
    }

    public void writeObjectDump(HPROFWriter hprofWriter) throws IOException {
        //
        //    [u1]  HPROF_GC_PRIM_ARRAY_DUMP
        //    [id]  array ID
        //    [u4]  stack trace serial number
        //    [u4]  number of elements
        //    [u1]  element type
        //    [u<elem_size>]  array data
        //
        hprofWriter.write_u1(HPROFWriter.HPROF_GC_PRIM_ARRAY_DUMP); // HPROF_GC_PRIM_ARRAY_DUMP
        hprofWriter.write_id(id);
        hprofWriter.write_u4(0);    // no stack traces
        hprofWriter.write_u4(size);
        hprofWriter.write_u1(elemType.code());

        // The data length is count times element width; for example, 10 CHAR elements take 10 × 2
        // = 20 bytes.
        hprofWriter.write_padding(size * elemType.size());
    }
}
