package com.oracle.configuration;

/**
 * The integer type codes are the ones PropertyImpl.getPropertyType maps to PropertyType values.
 * Any other code maps to UNDEFINED.
 */
public interface Property {

    /** Property type undefined */
    static final int UNDEFINED_TYPE = -1;

    /** Property type "String" */
    static final int STRING_TYPE = 1;

    /** Property type "boolean" */
    static final int BOOL_TYPE = 2;

    /** Property type "int" */
    static final int INT_TYPE = 3;

    /**
     * Get the name of the property
     * @return the name of the property
     */
    String getName();

    /**
     * Get the value of the property after reading property settings
     * @return value of associated with the property
     */
    String getValue();

    /**
     * Get the value of the property which can be set
     * @return value of associated with the property which can be set
     */
    String getChangedValue();

    /**
     * Get the type of the property
     * @return the type of the property
     * (one of UNDEFINED_TYPE, STRING_TYPE, BOOL_TYPE, INT_TYPE)
     */
    int getType();

    /**
     * Checks if this property is read only or not
     * @return true if this property is read only
     * and false if the property is read/write
     */
    boolean isReadonly();

    /**
     * Checks if this property is set explicitly
     * (via command line or properties file)
     * @return true if property is set explicitly
     */
    boolean isSet();

}
