/*
 * Named VM object that carries a kind tag. toString returns the name, which is null when a
 * subclass passes none.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class FarClass extends VMObject {

    public enum Type {
        METHOD, COMPILED_METHOD,
        CLASS_INFO, INSTANCE_CLASS,
        OBJ_ARRAY_CLASS, TYPE_ARRAY_CLASS,
        MIXED_OOP, FAR_CLASS,
        OTHER
    };

    protected String name;
    /**
     * Stays OTHER unless the four-argument constructor supplies a kind.
     */
    protected Type type = Type.OTHER;

    public FarClass(int address, FarClass blueprint, String name) {
        super(address, blueprint);
        this.name = name;
    }

    public FarClass(int address, FarClass blueprint, String name, Type type) {
        super(address, blueprint);
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
