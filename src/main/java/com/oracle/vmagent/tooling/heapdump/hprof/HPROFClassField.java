/*
 * Immutable pairing of a field's name symbol and its basic type, read by class dumps when they
 * write their instance field lists.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

public class HPROFClassField {
    private final HPROFSymbol name;
    private final HPROFBasicType type;

    public HPROFBasicType getType() {
        return type;
    }

    public HPROFSymbol getName() {
        return name;
    }

    public HPROFClassField(HPROFSymbol name, HPROFBasicType type) {
        this.name = name;
        this.type = type;
    }
}
