/*
 * Base for array classes; it passes a zero instance size and reference count.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public abstract class ArrayClass extends JavaClass {

    public ArrayClass(
            int address,
            FarClass blueprint,
            String descriptor) {
        super(address, blueprint, descriptor, 0, 0);
    }

}
