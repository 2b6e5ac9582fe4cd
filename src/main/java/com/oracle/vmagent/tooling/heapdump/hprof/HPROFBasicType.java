/*
 * Maps field and element kinds to the HPROF basic type code written into dumps and to the byte
 * size used to compute payload lengths. get() translates the VM's PrimitiveType into the matching
 * constant.
 */
package com.oracle.vmagent.tooling.heapdump.hprof;

import com.oracle.vmagent.vmmodel.vmobject.PrimitiveType;

public enum HPROFBasicType {
    /**
     * ARRAY and OBJECT are the reference kinds and take 4 bytes, the same width counted per
     * written id in instance dumps.
     */
    ARRAY(1, 4),
    OBJECT(2, 4),
    BOOLEAN(4, 1),
    CHAR(5, 2),     // jchar
    FLOAT(6, 4),
    DOUBLE(7, 8),
    BYTE(8, 1),
    SHORT(9, 2),
    INT(10, 4),
    LONG(11, 8);

    private int code;
    private int size;

    HPROFBasicType(int code, int size) {
        this.code = code;
        this.size = size;
    }

    public int code() {
        return code;
    }

    public int size() {
        return size;
    }

    public static HPROFBasicType get(PrimitiveType primitiveType) {
        switch (primitiveType) {
            case BOOLEAN:
                return BOOLEAN;
            case CHAR:
                return CHAR;
            case FLOAT:
                return FLOAT;
            case DOUBLE:
                return DOUBLE;
            case BYTE:
                return BYTE;
            case SHORT:
                return SHORT;
            case INT:
                return INT;
            case LONG:
                return LONG;
        }
        // Any PrimitiveType constant without a case above ends here with IllegalArgumentException.
        throw new IllegalArgumentException("Invalid primitive type " + primitiveType);
    }
}
