package com.oracle.configuration;

/**
 * Specifies property type
 */
public enum PropertyType {
    /** Property type undefined */
    UNDEFINED,

    /** Property type "String" */
    STRING,

    /** Property type "boolean" */
    BOOL,

    /** Property type "int" */
    INT
}
