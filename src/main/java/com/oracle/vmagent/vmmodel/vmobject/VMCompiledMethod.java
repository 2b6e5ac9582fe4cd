/*
 * Compiled code tied to the VMMethod it came from; without that link its names print as <unknown>.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class VMCompiledMethod extends VMObject {

    private VMMethod method;

    public VMCompiledMethod(int address) {
        super(address, null);
    }

    public VMCompiledMethod(int address, VMMethod method, int size) {
        super(address, null);
        this.method = method;
        // Fails the assertion on a negative size.
        setSize(size);
    }

    public void setMethod(VMMethod method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return "compiled method " + getFullName();
    }

    public String getFullName() {
        return method != null ?
                method.getFullName() : "<unknown>";
    }
}
