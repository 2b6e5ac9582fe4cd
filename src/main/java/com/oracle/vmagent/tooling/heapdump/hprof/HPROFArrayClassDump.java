package com.oracle.vmagent.tooling.heapdump.hprof;

import java.io.PrintStream;

/**
 * An array class dump always has refCount 0 and instanceSize 0, so it declares no fields.
 */
public class HPROFArrayClassDump extends HPROFClassDump {
    public HPROFArrayClassDump(int id, int superId, HPROFSymbol name, boolean inHeap) {
        super(id, superId, name, 0, 0, inHeap);
    }

    /**
     * Only the link is stored; superId and superInstanceSize stay as given, and the size check in
     * the base class is skipped.
     */
    public void setSuperDump(HPROFClassDump superDump) {
        // array classes does not have any cascading fields
        this.superDump = superDump;
    }

    public void mimicFields(HPROFHelper hprofHelper) {
        // array classes does not have any cascading fields
    }

    public void print(PrintStream out) {
        out.printf("array_class: 0x%08x, super=0x%08x, name=0x%08x \"%s\"\n",
                id, superId, name.getId(), name.getName());
    }
}
