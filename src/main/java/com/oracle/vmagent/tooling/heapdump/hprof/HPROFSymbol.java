/*
 * Holds a name used in the dump, paired with an int id taken from the string's hashCode. writeUTF8
 * emits the name as a UTF-8 record keyed by that id, the id that class records use for their
 * names.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

import java.io.IOException;
import java.io.PrintStream;

public class HPROFSymbol {
     int id;
     String name;

    public boolean sameWith(String string) {
        return name.equals(string);
    }

    public String toString() {
        return name;
    }


    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public HPROFSymbol(String str) {
        this.id = str.hashCode();
        this.name = str;
    }

    public void print(PrintStream out) {
        out.printf("symbol: 0x%08x name=\"%s\"\n", id, name);
    }

    public void writeUTF8(HPROFWriter hprofWriter) throws IOException {
        // The encoded UTF-8 bytes, not the char count, decide the body written into the record.
        byte[] utf8Data = name.getBytes("UTF-8");
        hprofWriter.start_record(HPROFWriter.HPROF_UTF8);
        hprofWriter.write_id(id);
        hprofWriter.write_data(utf8Data);
        hprofWriter.end_record();
    }
}
