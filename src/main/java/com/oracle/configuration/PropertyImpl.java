/*
 * Holds one property's name, values, int type code, read-only flag and explicitly-set flag, and
 * returns them unchanged through the Property getters. The static getPropertyType maps those int
 * codes to PropertyType.
 */
package com.oracle.configuration;

public class PropertyImpl implements Property {

    /**
     * The fields are package-private and not final, so same-package code can change them after
     * construction.
     */
    String name;
    String value;
    String changedValue;
    int type;
    boolean readonly;
    boolean isSet;

    public PropertyImpl(String name, String value, String changedValue,
            int type, boolean readonly, boolean isSet) {
        this.name = name;
        this.value = value;
        this.changedValue = changedValue;
        this.type = type;
        this.readonly = readonly;
        this.isSet = isSet;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getChangedValue() {
        return changedValue;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    @Override
    public boolean isSet() {
        return isSet;
    }

    /**
     * Codes 1, 2 and 3 map to STRING, BOOL and INT; any other code, such as UNDEFINED_TYPE (-1) or
     * 0, maps to UNDEFINED.
     */
    public static PropertyType getPropertyType(int type) {
        switch (type) {
        case STRING_TYPE:
            return PropertyType.STRING;
        case BOOL_TYPE:
            return PropertyType.BOOL;
        case INT_TYPE:
            return PropertyType.INT;
        default:
            return PropertyType.UNDEFINED;
        }
    }
}
