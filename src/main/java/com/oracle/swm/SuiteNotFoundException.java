package com.oracle.swm;

/**
 * A runtime exception for a suite not found.
 */
@SuppressWarnings("serial")
public class SuiteNotFoundException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to catch it even though getters declare it.
     */
    public SuiteNotFoundException() {
    }

    public SuiteNotFoundException(String detail) {
        super(detail);
    }
}
