package com.oracle.vmagent.tooling.heapdump.hprof;

import com.oracle.vmagent.util.Unsigned;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Holds the class data for HPROF output. The instance size covers the superclass part, so it must
 * be at least both the reference bytes and the superclass size.
 */
public class HPROFClassDump {
    final int id;
    final HPROFSymbol name;
    int superId;
    HPROFClassDump superDump;
    private int superInstanceSize;

    private HPROFClassField[] fields;

    private final boolean inHeap;
    private final int refCount;
    private final int instanceSize;

    public int getId() {
        return id;
    }

    public int getSuperId() {
        return superId;
    }

    public HPROFSymbol getName() {
        return name;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    public int getRefCount() {
        return refCount;
    }

    public HPROFClassField[] getFields() {
        return fields;
    }

    public boolean isInHeap() {
        return inHeap;
    }

    public HPROFClassDump getSuperClassDump() {
        return superDump;
    }

    public int getSuperInstanceSize() {
        return superInstanceSize;
    }

    /**
     * The super ID may be set only once, from 0; setting it again throws, so an existing link is
     * never silently replaced.
     */
    public void setSuperId(int superId) {
        if (this.superId != 0) {
            throw new IllegalStateException("Can not override non null super ID: " + Unsigned.OxO8(this.superId));
        }
        this.superId = superId;
    }

    /**
     * This replaces superId and the inherited size even when they are already set, and throws if
     * this class is smaller than its superclass.
     */
    public void setSuperDump(HPROFClassDump superDump) {
        this.superDump = superDump;
        if (superDump != null) {
            superId = superDump.getId();
            superInstanceSize = superDump.getInstanceSize();
        } else {
            superId = 0;
            superInstanceSize = 0;
        }
        if (instanceSize < superInstanceSize) {
            throw new IllegalStateException("Class instance is smaller than its supper class instance: " + Unsigned.OxO8(id));
        }
    }

    public HPROFClassDump(int id, int superId, HPROFSymbol name, int refCount, int instanceSize, boolean inHeap) {
        this.id = id;
        this.name = name;
        this.superId = superId;
        this.refCount = refCount;
        this.instanceSize = instanceSize;
        this.inHeap = inHeap;
        fields = new HPROFClassField[0];
        // Each reference takes 4 bytes, so refCount 3 needs instanceSize of at least 12.
        if (instanceSize < this.refCount * 4) {
            throw new IllegalStateException("Class instance is smaller than contained refs size: " + Unsigned.OxO8(id));
        }
    }

    public void print(PrintStream out) {
        out.printf("class: 0x%08x, super=0x%08x, instance_size=%d, refs=%d, in_heap=%b, name=0x%08x \"%s\"\n",
                id, superId, instanceSize, refCount, inHeap, name.getId(), name.getName());
    }

    public void writeClassLoad(HPROFWriter hprofWriter) throws IOException {
        // Record tag 2 is LOAD_CLASS; the class ID also serves as its serial number.
        hprofWriter.start_record(HPROFWriter.HPROF_LOAD_CLASS);
        //
        // load_class
        //     [u4]   class serial number
        //     [id]   class object ID
        //     [u4]   stack trace serial number
        //     [id]   class name string ID
        //
        hprofWriter.write_u4(id); // class serial number
        hprofWriter.write_id(id); // class object ID
        hprofWriter.write_u4(0);  // stack trace serial number - not used
        hprofWriter.write_id(name.getId());
        hprofWriter.end_record();
    }

    public void writeRootSubtags(HPROFWriter hprofWriter) throws IOException {
        // Classes outside the heap are reported as sticky roots; classes inside it are not
        // reported as roots here.
        if (!inHeap) {
            //
            // [u1]   HPROF_GC_ROOT_STICKY_CLASS
            // [id]   object ID
            //
            hprofWriter.write_u1(HPROFWriter.HPROF_GC_ROOT_STICKY_CLASS);
            // The ID goes out with write_u4, the same 4 bytes that the reference size assumes.
            hprofWriter.write_u4(id);
        }
    }

    public void writeClassDump(HPROFWriter hprofWriter) throws IOException {
        //
        //    [u1]  HPROF_GC_CLASS_DUMP
        //    [id]  class object ID
        //    [u4]  stack trace serial number
        //    [id]  super class object ID
        //    [id]  class loader object ID
        //    [id]  signers object ID
        //    [id]  protection domain object ID
        //    [id]  reserved
        //    [id]  reserved
        //    [u4]  instance size (in bytes)
        //    [u2]  size of constant pool
        //    [u2]  number of static fields
        //    [cp]  constant pool
        //    [sf]  static fields
        //    [u2]  number of instance fields (not including super class's)
        //     [if]  instance fields
        //

        hprofWriter.write_u1(HPROFWriter.HPROF_GC_CLASS_DUMP); // HPROF_GC_CLASS_DUMP
        hprofWriter.write_u4(id);
        hprofWriter.write_u4(0); // stack serial number - not used
        hprofWriter.write_id(superId);
        hprofWriter.write_id(0); // class loader ID - not used
        hprofWriter.write_id(0); // signer's ID - not used
        hprofWriter.write_id(0); // domain ID - not used
        hprofWriter.write_id(0); // reserved
        hprofWriter.write_id(0); // reserved
        hprofWriter.write_u4(instanceSize);
        hprofWriter.write_u2(0); // constant pool size - not used
        hprofWriter.write_u2(0); // # of static fields - not used

        // Only this class's own fields are listed, so mimicFields must run before this or the
        // count is 0.
        hprofWriter.write_u2(fields.length); // number of instance fields
        for (HPROFClassField field : fields) {
            hprofWriter.write_id(field.getName().getId());
            hprofWriter.write_u1(field.getType().code());
        }
    }

    /**
     * Makes up field declarations that fill this class's own bytes: the reference slots first,
     * then longs, then single bytes. For example, 20 own bytes with 2 references gives 12 left
     * over, so 1 long and 4 bytes.
     */
    public void mimicFields(HPROFHelper hprofHelper) {
        int presetFields  = refCount; // object references in this class
        // setSuperDump must come first; otherwise superInstanceSize is 0 and the inherited bytes
        // get counted as this class's own.
        int remainingSize = instanceSize - superInstanceSize - presetFields * 4;

        int longFields   = remainingSize / 8;
        int byteFields   = (remainingSize % 8);
        int presetFields2 = (remainingSize / 8) + (remainingSize % 8); // long/bytes fields in this class
        fields = new HPROFClassField[presetFields + presetFields2];

        int field = -1;
        while (++field < presetFields) {
            fields[field] = hprofHelper.getClassField(field, HPROFBasicType.OBJECT);
        }
        int longField = -1;
        while (++longField < longFields) {
            // After the loop above, field equals presetFields, so the longs begin right after the
            // references.
            fields[field + longField] = hprofHelper.getClassField(longField, HPROFBasicType.LONG);
        }
        int byteField = -1;
        while (++byteField < byteFields) {
            // After its own loop, longField equals longFields, so the bytes begin right after the
            // longs.
            fields[field + longField + byteField] = hprofHelper.getClassField(byteField, HPROFBasicType.BYTE);
        }
    }
}
