/*
 * Class of object arrays and multi-dimensional arrays. It is built either from an element class or
 * from a descriptor, and the overriding setDescriptor parses the descriptor into a bracketed name.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class ObjectArrayClass extends ArrayClass {

    private JavaClass elemClass;

    public JavaClass getElemClass() {
        return elemClass;
    }

    public ObjectArrayClass(
            int address,
            FarClass blueprint,
            JavaClass elemClass) {
        super(address, blueprint, "[" + elemClass.getDescriptor());
        // Replaces the name that setDescriptor computed during the super call with the element
        // class's already-resolved name.
        name = elemClass.getName() + "[]";
        this.elemClass = elemClass;
    }

    @Override
    void setDescriptor(String descriptor) {
        this.descriptor = descriptor;

        int depth = 0;
        int length = descriptor.length();
        char code = descriptor.charAt(0);

        StringBuilder brackets = new StringBuilder();

        // Check object array
        if (code == '[') {
            // Counts the leading brackets: "[[Ljava/lang/String;" yields depth 2 and code 'L',
            // giving java/lang/String[][].
            do {
                depth++;
                brackets.append("[]");
                if (depth >= length) {
                    break;
                }
                code = descriptor.charAt(depth);
            } while (code == '[');
        } else {
            throw new IllegalArgumentException(
                    "Invalid object array class descriptor: " + descriptor);
        }
        // Any other code is treated as a primitive, so "[[I" gives int[][]; a lone "[" leaves code
        // '[' and PrimitiveType.get throws.
        if (code != 'L' ||
                (descriptor.charAt(length - 1) != ';')) {
            PrimitiveType elemType = PrimitiveType.get(code);
            name = elemType.getName() + brackets;
        } else {
            name = descriptor.substring(depth + 1, length - 1) + brackets;
        }
    }

    /**
     * Leaves elemClass null.
     */
    public ObjectArrayClass(
            int address,
            FarClass blueprint,
            String descriptor) {
        super(address, blueprint, descriptor);
    }
}
