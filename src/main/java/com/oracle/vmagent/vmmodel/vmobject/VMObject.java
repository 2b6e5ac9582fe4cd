/*
 * Base record for any VM object: its address, size, class blueprint, owning task, allocation
 * context and ROM flag, plus the next link that ObjectTable uses for its bucket chains. Size holds
 * -1 while unset and, with assertions enabled, can be set only once, to a non-negative value.
 */
package com.oracle.vmagent.vmmodel.vmobject;

import com.oracle.vmagent.vmmodel.ContextTree;

/**
 * Represents an object of the VM.
 */
public class VMObject {

    private int address;

    // -1 while not set
    private int size;

    /**
     * Link managed by ObjectTable; changing it by hand breaks the bucket traversal.
     */
    private VMObject next;

    private FarClass blueprint;

    private String optionalName;

    private ContextTree.Node context;

    private VMTask owner;

    private boolean isRomObject;

    static final String UNKNOWN = "<unknown>";

    public VMObject(int address, FarClass blueprint) {
        this.address = address;
        this.blueprint = blueprint;
        this.size = -1;
        this.isRomObject = false;
    }

    /**
     * ObjectTable finds objects by address, so an object in the table should be removed before
     * fixup and added again afterwards.
     */
    public void fixup(int address) {
        this.address = address;
    }

    public FarClass getBlueprint() {
        return blueprint;
    }
    public int getAddress() {
        return address;
    }
    public VMTask getOwner() {
        return owner;
    }
    public void setOwner(VMTask owner) {
        this.owner = owner;
    }
    public void setBlueprint(FarClass blueprint) {
        this.blueprint = blueprint;
    }
    public void setOptionalName(String optionalName) {
        this.optionalName = optionalName;
    }
    public void setContext(ContextTree.Node context) {
        this.context = context;
    }
    public ContextTree.Node getContext() {
        return context;
    }

    // Size is the distance to the following object
    public void evalSize(VMObject nextObject) {
        int nextAddress = nextObject.getAddress();
        assert nextAddress > address : "Wrong next object address";
        // For example, an object at 0x100 followed by one at 0x118 gets size 24.
        setSize(nextAddress - address);
    }

    public void setSize(int size) {
        // Setting the same value again is allowed, but a different value fails the assertion.
        assert this.size == -1 || this.size == size : "Object size is set differently already";
        assert size >= 0 : "Negative object size given";
        this.size = size;
    }

    public int getSize() {
        assert size != -1 : "Object size is not set";
        return size;
    }

    @Override
    public String toString() {
        // An optional name takes precedence; otherwise the blueprint's name is used, or [null]
        // when there is no blueprint.
        return optionalName != null ?
                optionalName :
                "instance of " +
                (blueprint == null ? "[null]" : blueprint.getName());
    }

    public boolean isRomObject() {
        return isRomObject;
    }
    public void setIsRomObject(boolean isRomObject) {
        this.isRomObject = isRomObject;
    }

    ///////////////////////////////////////////////////
    // ObjectTable bucket chain
    ///////////////////////////////////////////////////

    public VMObject getNext() {
        return next;
    }

    public void setNext(VMObject next) {
        this.next = next;
    }
}
