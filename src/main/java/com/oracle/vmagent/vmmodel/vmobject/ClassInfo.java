/*
 * Unnamed far-class object that can be linked to a JavaClass; once setClass has linked one,
 * toString reports that class's name.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class ClassInfo extends FarClass {

    private JavaClass clazz;

    public void setClass(JavaClass clazz) {
        this.clazz = clazz;
    }

    public ClassInfo(int address) {
        super(address, null, null);
    }

    public ClassInfo(int address, FarClass blueprint) {
        super(address, blueprint, null);
    }

    @Override
    public String toString() {
        return clazz != null ? "class_info for " + clazz.getName() : "class_info";
    }
}
