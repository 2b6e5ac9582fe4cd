package com.sun.midp.installer;

import com.sun.midp.main.AMSIOException;

import java.io.IOException;

/**
 * Thrown when the JAD file is found to be invalid.
 * The reason is given as a numeric error code; see
 * {@link InstallerErrorMessages#getCodeAsString(int)} for the names
 * of the codes.
 */
public class InvalidJadException extends IOException {
    /** Reason for this exception. */
    private int reason;
    
    /** String of extra data specific to the error. */
    private String extraData = null;
    
    /**
     * Initializes an instance of <code>InvalidJadException</code>,
     * with a reason as specified.
     * @param reason The reason code
     */
    public InvalidJadException(int reason) {
        // The message carries the numeric reason, so getMessage is non-null for the reason-only
        // constructor.
        super("Reason = " + reason);
        this.reason = reason;
    }

    /**
     * Initializes an instance of <code>InvalidJadException</code>,
     * with a reason and extra data as specified.
     * @param reason The reason code
     * @param extraData A string with data specific to the error
     */
    public InvalidJadException(int reason, String extraData) {
        this(reason);
        
        // Only this constructor sets extraData; in every other case it stays null.
        this.extraData = extraData;
    }
    
    /**
     * Initializes an instance of <code>InvalidJadException</code>,
     * with a reason and wrapping an existing exception as specified.
     * @param reason The reason code
     * @param e The exception being wrapped
     */
    public InvalidJadException(int reason, Exception e) {
        super("Reason = " + reason, e);
        this.reason = reason;
    }

    /**
     * Initializes an instance of <code>InvalidJadException</code>,
     * wrapping an existing AMSIOException.
     * @param e The exception being wrapped
     */
    public InvalidJadException(AMSIOException e) {
        // The AMSIOException itself is not kept. Its message and reason are copied, and its cause
        // becomes this exception's cause.
        super(e.getMessage(), e.getCause());
        reason = e.getReason();
    }

    /**
     * Gets the reason code for this reader exception.
     * @return Reason code
     */
    public int getReason() {
        return reason;
    }

    /**
     * Returns any extra data associated with this exception
     * as a string.
     * @return A string of extra data specific to the error,
     * or null if no extra data is set
     */
    public String getExtraData() {
        return extraData;
    }
    
    /**
     * Gets a string describing this error.
     * @return String describing the error regarding the JAD file
     */
    @Override
    public String toString() {
        // Example result: "Invalid JAD Exception, reason: 28 (INVALID_KEY), message: Reason = 28,
        // extra data: Foo Bar: x".
        String retString = "Invalid JAD Exception, reason: " + reason;
        
        retString += " (" + InstallerErrorMessages.getCodeAsString(reason) + ")";
        
        String message = getMessage();
        
        if (message != null) {
            retString += ", message: " + message;
        }
        
        if (extraData != null) {
            retString += ", extra data: " + extraData;
        }
        
        return retString;
    }
}
