/*
 * Lookup that supplies symbols, per-index class fields and class dumps by id.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

public interface HPROFHelper {

    HPROFSymbol getSymbol(String name);

    HPROFClassField getClassField(int fieldIndex, HPROFBasicType type);

    HPROFClassDump getClassDump(int classId);
}
