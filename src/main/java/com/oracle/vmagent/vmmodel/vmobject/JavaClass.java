/*
 * Describes a loaded class: instance size, reference count, descriptor, resolved name, superclass
 * and a fake flag. The constructor derives both the name and the descriptor from the string it is
 * given, through setDescriptor, which array subclasses override to parse their own descriptor
 * forms.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class JavaClass extends FarClass {

    protected int instanceSize;
    protected int refCount;

    // Class descriptor in the form "Lname;"
    protected String descriptor;

    protected JavaClass superClass;

    @Override
    public String toString() {
        return "class " + name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    ///////////////////////////////////////////////////
    // Fake class support
    ///////////////////////////////////////////////////

    private boolean fake;

    /**
     * A fake class in the model's class table is overwritten when a class with the same ID
     * arrives.
     */
    public void setFake() {
        fake = true;
    }

    public boolean isFakeClass() {
        return fake;
    }
    /////////////////////////////////////////////////// 

    public int getInstanceSize() {
        return instanceSize;
    }

    public int getRefCount() {
        return refCount;
    }

    public JavaClass getSuperClass() {
        return superClass;
    }

    public void setSuperClass(JavaClass superClass) {
        // Makes a null superclass throw NullPointerException at once.
        superClass.hashCode();
        this.superClass = superClass;
    }

    // Accepts either "Lname;" or a plain name
    void setDescriptor(String descriptor) {
        this.descriptor = descriptor;

        int length = descriptor.length();
        // For example, "Ljava/lang/Object;" gives the name java/lang/Object, while a plain "Foo"
        // gives the name Foo and the descriptor "LFoo;". An empty string throws
        // StringIndexOutOfBoundsException.
        if ((descriptor.charAt(0) != 'L') ||
                (descriptor.charAt(length - 1) != ';')) {
            name = descriptor;
            this.descriptor = "L" + name + ";";
        } else {
            name = descriptor.substring(1, length - 1);
        }
    }

    public JavaClass(
            int address,
            FarClass blueprint,
            String descriptor,
            int operatingInstSize,
            int refCount) {
        super(address, blueprint, descriptor);
        this.instanceSize = operatingInstSize;
        this.refCount = refCount;
        // setDescriptor is virtual, so an array subclass's override runs here, before that
        // subclass's own constructor body.
        setDescriptor(descriptor);
    }

}
