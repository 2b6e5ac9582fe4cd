package com.sun.midp.midletsuite;

/**
 * An exception that provides information on a corrupted MIDlet Suite.
 */
public class MIDletSuiteCorruptedException extends Exception {

    /**
     * Create a MIDletSuiteCorruptedException with no detail message.
     */
    public MIDletSuiteCorruptedException() {
        // getMessage() returns null for an exception built this way.
        super();
    }

    /**
     * Create a MIDletSuiteCorruptedException with the given detail message.
     */
    public MIDletSuiteCorruptedException(String message) {
        // The message is kept as the detail message and returned by getMessage().
        super(message);
    }
}
