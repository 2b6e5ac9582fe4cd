package com.sun.midp.midletsuite;

/**
 * An exception that provides information on MIDlet states.
 */
public class MIDletSuiteLockedForUpdateException extends MIDletSuiteLockedException {

    /**
     * Create a MIDletSuiteLockedForUpdateException with no detail message.
     */
    public MIDletSuiteLockedForUpdateException() {
        // Handlers that catch MIDletSuiteLockedException also catch this subtype.
        super();
    }

}
