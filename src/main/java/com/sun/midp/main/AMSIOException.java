package com.sun.midp.main;

import com.sun.ams.InstallerErrorCodes;

import java.io.IOException;

/**
 * IOException that carries an int reason code. The factories use 101 for cancelled, 102 for file
 * and 107 for network errors.
 */
public class AMSIOException extends IOException {

    /** the reason for this exception */
    private int reason;
    
    
  /**
     * Create an {@code AMSIOException} with the specified reason and detail 
     *  message.
     *
     * @param reason the reason code
     * @param s The detail message
     * @param t a {@link Throwable} object or null
     */
    protected AMSIOException(int reason, String s, Throwable t) {
        // When s is null the message is built from the reason, for example "Reason =
        // 102(java.io.IOException: x)"; a cause is still chained even when s is given.
        super((s != null ? s : "Reason = " + reason +
               (t != null ? "(" + t.toString() + ")" : "")), t);
        this.reason = reason;
    }

    /**
     * Create a new AMS IO exception with the specified details
     *
     * @param message a description of the error
     * @return the AMSIOException instance created with the error message
     */
    public static AMSIOException newCancelledException(String message) {
        // 101 is the cancelled reason; callers that compare getReason() depend on this value.
        return new AMSIOException(InstallerErrorCodes.CANCELED, message, null);
    }
    
        /**
     * Create a new AMS IO exception with the specified details
     *
     * @param message a description of the error
     * @param throwable chained enclosed exception
     * @return the AMSIOException instance created with the error message
     */
    public static AMSIOException newCancelledException(String message, Throwable throwable) {
        return new AMSIOException(InstallerErrorCodes.CANCELED, message, throwable);
    }

    /**
     * Create a new AMS File IO exception with the specified details
     *
     * @param message a description of the error
     * @return the AMSIOException instance created with the error message
     */
    public static AMSIOException newFileIOException(String message) {
        // 102 is the file I/O reason.
        return new AMSIOException(InstallerErrorCodes.IO_FILE_ERROR, message, null);
    }

        /**
     * Create a new AMS File IO exception with the specified details
     *
     * @param message a description of the error
     * @param throwable chained enclosed exception
     * @return the AMSIOException instance created with the error message
     */
    public static AMSIOException newFileIOException(String message, Throwable throwable) {
        return new AMSIOException(InstallerErrorCodes.IO_FILE_ERROR, message, throwable);
    }

    /**
     * Create a new AMS Network IO exception with the specified details
     *
     * @param message a description of the error
     * @return the AMSIOException instance created with the error message
     */
    public static AMSIOException newNetworkIOException(String message) {
        // 107 is the network I/O reason.
        return new AMSIOException(InstallerErrorCodes.IO_NETWORK_ERROR,
                                  message, null);
    }

    /**
     * Create a new AMS Network IO exception with the specified details
     *
     * @param message a description of the error
     * @param throwable chained enclosed exception
     * @return the AMSIOException instance created with the error message
     */
    public static AMSIOException newNetworkIOException(String message, Throwable throwable) {
        return new AMSIOException(InstallerErrorCodes.IO_NETWORK_ERROR,
                                  message, throwable);
    }

    /**
     * Create a new AMS IO exception with the specified details
     *
     * @param reason details of the reason for the error
     * @param message a description of the error
     * @param throwable chained enclosed exception
     * @return the AMSIOException instance created with the error information
     */
    public static AMSIOException newException(int reason, String message, Throwable throwable) {
        // Passes the reason through unchecked, so it may match one of the fixed codes above.
        return new AMSIOException(reason, message, throwable);
    }

    /**
     * Return the reason for this exception.
     * 
     * @return the reason for this exception
     */
    public int getReason() {
        return reason;
    }
}
