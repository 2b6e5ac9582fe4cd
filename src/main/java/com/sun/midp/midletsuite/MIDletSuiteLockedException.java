package com.sun.midp.midletsuite;

/**
 * An exception that provides information on MIDlet states.
 */
public class MIDletSuiteLockedException extends Exception {

    /**
     * Create a MIDletSuiteLockedException with no detail message.
     */
    public MIDletSuiteLockedException() {
        // getMessage() returns null for an exception built this way.
        super();
    }

    /**
     * Create a MIDletSuiteLockedException with the given detail message.
     */
    public MIDletSuiteLockedException(String message) {
        // The message is kept as the detail message and returned by getMessage().
        super(message);
    }

}
