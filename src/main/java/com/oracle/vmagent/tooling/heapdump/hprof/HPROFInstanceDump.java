/*
 * Emits one object instance as an HPROF instance-dump subrecord, laying out its field bytes class
 * by class, from the object's own class up through its superclasses. At each level the class dump
 * supplies the reference count and instance size, and the inherited reference array supplies the
 * reference values. Any of a class's bytes not taken by references are written as padding. The
 * total written is then checked against the object's size and reference count.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

import com.oracle.vmagent.tooling.heapdump.VMHeapDumpNode;
import com.oracle.vmagent.util.Unsigned;

import java.io.IOException;
import java.io.PrintStream;

public class HPROFInstanceDump extends HPROFObjectDump {
    HPROFClassDump classDump;

    public HPROFClassDump getClassDump() {
        return classDump;
    }

    public HPROFInstanceDump(VMHeapDumpNode node, HPROFClassDump classDump) {
        super(node);
        this.classDump = classDump;
    }

    public void print(PrintStream out) {
        out.printf("instance: 0x%08x class=0x%08x, size=%d, refs=%d\n", id, classDump.getId(), size, refs.length);
        printRefs(out);
    }

    public void writeObjectFields(HPROFWriter hprofWriter) throws IOException {
        int numRefsWritten  = 0;
        int numBytesWritten = 0;

        // refs in array are sorted from base to sub classes
        int endRef = refs.length;
        HPROFClassDump klassDump = classDump;
        while (klassDump != null) {
            int klassRefCount = klassDump.getRefCount();
            // Each class owns the last klassRefCount entries of the remaining range, so walking
            // from subclass to superclass consumes refs from the end toward the start. For
            // example, with 5 refs, a subclass with 2 and a superclass with 3, the subclass writes
            // refs[3..4] and the superclass refs[0..2].
            int startRef = endRef - klassRefCount;

            for (int i = startRef; i < endRef; i++) {
                hprofWriter.write_id(refs[i]);
                numBytesWritten += 4;
                numRefsWritten++;
            }

            int superInstanceSize = klassDump.getSuperInstanceSize();
            // Padding fills the class's own bytes beyond its references; for example, instance
            // size 24, super size 12 and 2 refs give 24 - 12 - 8 = 4 padding bytes.
            int paddingSize = klassDump.getInstanceSize() - superInstanceSize - (klassRefCount * 4);
            if (paddingSize > 0) {
                hprofWriter.write_padding(paddingSize);
                numBytesWritten  += paddingSize;
            }
            endRef = startRef;
            klassDump = klassDump.getSuperClassDump();
        }

        // The bytes written must equal the object size and every ref must have been consumed;
        // otherwise the class chain disagrees with the object and IllegalStateException is thrown.
        if (numBytesWritten != size || numRefsWritten != refs.length) {
            throw new IllegalStateException("Invalid class hierarchy of the class instance: " + Unsigned.OxO8(id));
        }
    }

    public void writeObjectDump(HPROFWriter hprofWriter) throws IOException {
        //
        //    [u1]  HPROF_GC_INSTANCE_DUMP
        //    [id]  object ID
        //    [u4]  stack trace serial number
        //    [id]  class object ID
        //    [u4]  number of bytes that follow
        //    [bd]  instance field values (class, followed by super, super's super, ...)
        //
        hprofWriter.write_u1(HPROFWriter.HPROF_GC_INSTANCE_DUMP); // HPROF_GC_INSTANCE_DUMP
        hprofWriter.write_id(id);
        hprofWriter.write_u4(0);    // no stack traces
        hprofWriter.write_id(classDump.getId());
        // This byte count is what writeObjectFields must produce, and it checks that after
        // writing.
        hprofWriter.write_u4(size);
        writeObjectFields(hprofWriter);
    }
}
