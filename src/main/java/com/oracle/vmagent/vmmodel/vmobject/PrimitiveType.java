/*
 * Maps the eight JVM primitive descriptor codes to their Java names, with lookup by code or by
 * position.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public enum PrimitiveType {
    BOOLEAN("boolean", 'Z'), CHAR("char", 'C'),
    FLOAT("float", 'F'), DOUBLE("double", 'D'),
    BYTE("byte", 'B'), SHORT("short", 'S'),
    INT("int", 'I'), LONG("long", 'J');

    private final String name;
    private final char code;
    public String getName() {
        return name;
    }
    public char getCode() {
        return code;
    }

    PrimitiveType(String name, char code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Same order as the declarations, so get(6) returns INT; an index outside 0..7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static PrimitiveType[] types = {
        BOOLEAN, CHAR, FLOAT, DOUBLE, BYTE, SHORT, INT, LONG
    };
    public static PrimitiveType get(int index) {
        return types[index];
    }
    /**
     * Only the eight codes are accepted; 'V', 'L' or '[' throw IllegalArgumentException.
     */
    public static PrimitiveType get(char code) {
        switch (code) {
            case 'Z' : return BOOLEAN; 
            case 'C' : return CHAR;    
            case 'F' : return FLOAT;   
            case 'D' : return DOUBLE;  
            case 'B' : return BYTE;    
            case 'S' : return SHORT;   
            case 'I' : return INT;     
            case 'J' : return LONG;
            default: throw new IllegalArgumentException("Invalid primitive type: " + code);
        }
    }
}
