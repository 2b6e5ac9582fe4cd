package com.oracle.swm;

/** Java Suite types.  */
public enum SuiteType {

    /** INVALID Suite type. */
    INVALID,

    /** APPLICATION Suite type. */
    APPLICATION,

    /** LIBRARY Suite type. */
    LIBRARY,

    /** LINK Suite type. */
    LINK,

    /** SYSTEM Suite type. */
    SYSTEM;
}
