package com.oracle.meep.security;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * ProxyCommand implementation used to authenticate a MIDlet suite.
 */
public class AuthenticateApplicationCommand extends ProxyCommand {
    /** An array of MIDletProperties property names. */
    public String[] property;

    /** An array of MIDletProperties property values. */
    public String[] value;

    /** True if the MIDlet suite has jad file, false otherwise. */
    public boolean isJADPresent;

    /** An array of bytes of the MIDlet's jar file. */
    public byte[]  jarStream;

    /** An array of client names associated with the MIDlet's certificate. */
    public String[] client;

    /**
     * Constructs a new empty command.
     */
    public AuthenticateApplicationCommand() {
    }

    /**
     * Constructs a new command.
     *
     * @param property an array of MIDletProperties property names
     * @param value an array of MIDletProperties property values
     * @param isJADPresent true if the MIDlet suite has jad file, false otherwise
     * @param jarStream an array of bytes of the MIDlet's jar file.
     */
    public AuthenticateApplicationCommand(
            String[] property,
            String[] value,
            boolean isJADPresent,
            byte[]  jarStream) {

        // Request commands are built with 1 passed to the base constructor, the same value the
        // blacklist and keystore requests pass.
        super(FLAVOR_REQUEST);
        this.property = property;
        this.value = value;
        this.isJADPresent = isJADPresent;
        this.jarStream = jarStream;
    }

    /**
     * Creates a response command to an AuthenticateApplication command.
     *
     * @param request the request command
     * @param client an array of client names associated with the MIDlet's certificate
     */
    public AuthenticateApplicationCommand(
            AuthenticateApplicationCommand request,
            String[] client) {
        // The response copies the request's fields so the reply carries the original property
        // names, values and jar bytes. The arrays are shared with the request, not duplicated.
        super(request);
        this.property = request.property;
        this.value = request.value;
        this.isJADPresent = request.isJADPresent;
        this.jarStream = request.jarStream;
        // Only the response form sets client; a command built by the four-argument constructor
        // leaves it null.
        this.client = client;
    }

}
