/*
 * Checked exception for policy reading, with or without a message.
 */
package com.oracle.meep.security;

public class PolicyReaderException extends Exception {
    public PolicyReaderException() {
    }

    public PolicyReaderException(String s) {
        super(s);
    }
}
