/*
 * Class of one-dimensional primitive arrays, whose descriptor must be exactly '[' followed by one
 * primitive code.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class TypeArrayClass extends ArrayClass {

    /**
     * Filled in by setDescriptor during the superclass constructor; the value survives only
     * because the field has no initializer.
     */
    private PrimitiveType elemType;

    public PrimitiveType getElemType() {
        return elemType;
    }

    public TypeArrayClass(
            int address,
            FarClass blueprint,
            PrimitiveType elemType) {
        super(address, blueprint, "[" + elemType.getCode());
        name = elemType.getName() + "[]";
        this.elemType = elemType;
    }

    @Override
    void setDescriptor(String descriptor) {
        this.descriptor = descriptor;

        // For example, "[I" gives INT and the name int[], while "[[I" or "I" throws.
        if ((descriptor.length() != 2) 
            || (descriptor.charAt(0) != '[')) {
            throw new IllegalArgumentException(
                    "Invalid type array class descriptor: " + descriptor);
        }
        elemType = PrimitiveType.get(descriptor.charAt(1));
        name = elemType.getName() + "[]";
    }

    public TypeArrayClass(
            int address,
            FarClass blueprint,
            String descriptor) {
        super(address, blueprint, descriptor);
    }
}
