/*
 * Holds a snapshot of property names, types, current values, changed values and read-only flags in
 * parallel arrays that share one index. One constructor takes raw int type codes and strings,
 * mapping the codes through PropertyImpl.getPropertyType and parsing each string by its type. The
 * other constructor stores arrays that are already typed, exactly as given. Lookups find a name by
 * linear scan and then read the same index from the other arrays.
 */
package com.oracle.configuration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PropertiesDump implements Serializable {
    private String[] propertyArray;
    private PropertyType[] typeArray;
    private Object[] valueArray;
    private Object[] changedValueArray;
    private boolean[] readonlyArray;

    public PropertiesDump(String[] propertyArray, int[] typeArray,
            String[] valueArray, String[] changedValueArray,
            boolean[] readonly) {
        // All arrays must be non-null, and names, types, values and read-only flags must have
        // equal length, else IllegalArgumentException.
        if (propertyArray == null || typeArray == null
                || valueArray == null || changedValueArray == null
                || readonly == null
                || propertyArray.length != typeArray.length
                || propertyArray.length != valueArray.length
                || propertyArray.length != readonly.length) {
            throw new IllegalArgumentException();
        }
        this.propertyArray = propertyArray;
        readonlyArray = readonly;
        // typeArray must be filled before convertValues runs, because conversion chooses each
        // parser by typeArray[i].
        this.typeArray = new PropertyType[typeArray.length];
        int i = 0;
        for (int type: typeArray) {
            this.typeArray[i++] = PropertyImpl.getPropertyType(type);
        }
        // For example, type code 3 with "42" stores Integer 42, and type code 2 with "TRUE" stores
        // Boolean.TRUE.
        this.valueArray = convertValues(valueArray);
        this.changedValueArray = convertValues(changedValueArray);
    }

    public PropertiesDump(String[] propertyArray, PropertyType[] typeArray,
            Object[] valueArray, Object[] changedValueArray,
            boolean[] readonly) {
        if (propertyArray == null || typeArray == null
                || valueArray == null || changedValueArray == null
                || readonly == null
                || propertyArray.length != typeArray.length
                || propertyArray.length != valueArray.length
                || propertyArray.length != readonly.length) {
            throw new IllegalArgumentException();
        }
        this.propertyArray = propertyArray;
        readonlyArray = readonly;
        this.typeArray = typeArray;
        this.valueArray = valueArray;
        this.changedValueArray = changedValueArray;
    }

    /**
     * Every branch advances i exactly once per value, which keeps each result aligned with its
     * type.
     */
    private Object[] convertValues(String[] values) {
        Object[] result = new Object[values.length];
        int i = 0;
        for (String value: values) {
            switch (typeArray[i]) {
            case BOOL:
                // Boolean.valueOf ignores case: "True" gives true, while any other text such as
                // "yes" gives false.
                result[i++] = value == null ? null :
                    Boolean.valueOf(value);
                break;
            case INT:
                // For example, "12a" is stored as Integer.MAX_VALUE, while a null value stays
                // null.
                try {
                    result[i] = value == null ? null :
                        Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    // unparsable numbers are marked with the maximum value
                    result[i] = Integer.MAX_VALUE;
                }
                i++;
                break;
            case STRING:
                result[i++] = value;
                break;
            default:
                // Values of UNDEFINED type are dropped to null.
                result[i++] = null;
                break;
            }
        }
        return result;
    }

    public List<String> getPropertiesList() {
        // Arrays.asList returns a fixed-size view backed by propertyArray, so add or remove on it
        // throws UnsupportedOperationException.
        return propertyArray == null ? new LinkedList<String>() :
            Arrays.asList(propertyArray);
    }

    public PropertyType getPropertyType(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        int index = getPropertyIndex(name);
        if (index == -1) {
            // An unknown name reports STRING instead of failing.
            return PropertyType.STRING;
        }
        return typeArray[index];
    }

    public boolean isPropertyReadonly(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        int index = getPropertyIndex(name);
        if (index == -1) {
            // An unknown name reports writable.
            return false;
        }
        return readonlyArray[index];
    }

    public String getStringProperty(String name) {
        // The value is cast to the requested type, so getIntProperty on a BOOL property throws
        // ClassCastException; an unknown or null name throws IllegalArgumentException.
        return (String)getProperty(name, false);
    }

    public Boolean getBoolProperty(String name) {
        return (Boolean)getProperty(name, false);
    }

    public Integer getIntProperty(String name) {
        return (Integer)getProperty(name, false);
    }

    /**
     * The changed variants read changedValueArray at the index found for the name.
     */
    public String getChangedStringProperty(String name) {
        return (String)getProperty(name, true);
    }

    public Boolean getChangedBoolProperty(String name) {
        return (Boolean)getProperty(name, true);
    }

    public Integer getChangedIntProperty(String name) {
        return (Integer)getProperty(name, true);
    }


    /**
     * When names are duplicated, the first match wins; a null name returns -1.
     */
    private int getPropertyIndex(String name) {
        if (name != null) {
            for (int i = 0; i < propertyArray.length; i++) {
                if (name.equals(propertyArray[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private Object getProperty(String name, boolean changedValue) {
        int index = getPropertyIndex(name);
        if (index == -1) {
            throw new IllegalArgumentException();
        }
        return changedValue ? changedValueArray[index] : valueArray[index];
    }
}
