/*
 * Method object whose full name is built from its owning class once setClass links one.
 */
package com.oracle.vmagent.vmmodel.vmobject;

/**
 * Represents a method of a Java class.
 */
public class VMMethod extends VMObject {

    private final String name;

    private JavaClass clazz;

    public VMMethod(int address, FarClass blueprint, String name) {
        super(address, blueprint);
        this.name = name;
    }

    @Override
    public String toString() {
        return "method " + getFullName();
    }

    public void setClass(JavaClass clazz) {
        this.clazz = clazz;
    }

    /**
     * Gives "Foo.bar", or "Foo.<unknown>" when the method has no name, and a plain <unknown> until
     * a class is set.
     */
    public String getFullName() {
        return clazz != null ?
                clazz.getName() + "." + (name != null ? name : "<unknown>") : "<unknown>";
    }

}
