package com.oracle.meep.security;

import com.oracle.midp.proxy.ProxyCommand;

public class KeyStoreCommand extends ProxyCommand {
    /** An error type for read-only keystore errors. */
    public static final int ERROR_READONLY = 1;
    
    /** An error type for policy issues. */
    public static final int ERROR_POLICY = 2;
    
    /** An error type for certificate issues. */
    public static final int ERROR_CERT_PARSER = 3;
    
    /** An error type for private key issues. */
    public static final int ERROR_PRIV_KEY = 4;
    
    /** An error type for already existing keystore entry. */
    public static final int ERROR_ALREADY_EXISTS = 5;
    
    /** An error type for cases the command is not supported in the current
     * configuration. */
    public static final int ERROR_CMD_NOT_SUPPORTED = 6;
    
    /** An error type for cases the client name in some keystore command is not
     * recognized. */
    public static final int ERROR_UNKNOWN_CLIENT = 7;
    
    /**
     * Holds one of the ERROR_ constants above; the default is 0, which none of them uses.
     */
    public byte errorType;
    
    public boolean isProxyCertificate = false;

    public KeyStoreCommand() {
    }

    protected KeyStoreCommand(int command) {
        super(command);
    }


    /**
     * Copies both keystore fields so a response keeps the error type and proxy flag of the
     * request.
     */
    public KeyStoreCommand(KeyStoreCommand request) {
        super(request);
        this.errorType = request.errorType;
        this.isProxyCertificate = request.isProxyCertificate;
    }
}
