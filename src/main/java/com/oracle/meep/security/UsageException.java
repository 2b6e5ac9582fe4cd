/*
 * Checked exception for invalid, repeated or missing command-line options.
 */
package com.oracle.meep.security;

public class UsageException extends Exception {

    public UsageException() {
    }

    public UsageException(String message) {
        super(message);
    }

}
