package com.oracle.meep.security;

import com.sun.midp.installer.InvalidJadException;

import java.io.InputStream;

/**
 * Defines an interface for authentication provider objects which can be used to authenticate an application.
 */
public interface AuthenticationProviderInterface {
    /**
     * The name of the root client.
     */
    String ROOT_CLIENT_NAME = "root";

    /**
     * The default client name that can be used if the application does not
     * belong to the "root" client and its certificate is not present in the
     * keystore.
     */
    String UNTRUSTED_CLIENT_NAME = "untrusted";

    /**
     * Inspects the MIDlet suite jar file and jad's properties in order to
     * authenticate the MIDlet suite. Returns the resulting client(s).
     * @param info the MIDlet suite's jad properties.
     * @param jar a stream with the MIDlet suite's jar file.
     * @return an array of client names associated with the MIDlet suite
     * @throws InvalidJadException if the application failed authentication
     */
    String[] authenticateApplication(MIDletProperties info, InputStream jar)
        throws InvalidJadException;
}
