package com.oracle.meep.security;

import java.io.Serializable;
import java.util.Date;

/**
 * This class holds information about a private key
 */
public class KeyInfo implements Serializable {
    /**
     * The name of the key owner.
     */
    public String owner;

    /**
     * The expiration date of the key/certificate in String representation.
     */
    public String notAfter;

    /**
     * The expiration date of the certificate in long representation.
     */
    public long notAfterAsLong;

    /**
     * The creation date of the certificate in String representation.
     */
    public String notBefore;

    /**
     * The creation date of the certificate in long representation.
     */
    public long notBeforeAsLong;

    /**
     * If true the private key requires password.
     */
    public boolean isPassworded;

    /**
     * Returns the owner name of the private key.
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Returns the expiration date of the key/certificate in String
     * representation.
     */
    public String getNotAfter() {
        return notAfter;
    }
    
    /**
     * Returns the expiration date of the key/certificate in long
     * representation.
     */
    public long getNotAfterAsLong() {
        return notAfterAsLong;
    }

    /**
     * Returns the creation date of the certificate in String representation.
     */
    public String getNotBefore() {
        return notBefore;
    }

    /**
     * Returns the creation date of the certificate in long representation.
     */
    public long getNotBeforeAsLong() {
        return notBeforeAsLong;
    }

    /**
     * Returns true if this private key requires password.
     */
    public boolean hasPassword() {
        return isPassworded;
    }

    /**
     * Returns a string representation of this KeyInfo object.
     * @return a string representation of this KeyInfo object
     */
    public String toString() {
        // The dates are printed from the long fields; the String forms are not used.
        return "Owner: " + getOwner() + "\r\n" +
                "  Valid from " + new Date(getNotBeforeAsLong()).toString() + " to " +
                    new Date(getNotAfterAsLong()).toString() +
                ((hasPassword()) ? " password protected" : "");
    }
}
