package com.oracle.meep.security;

import java.io.IOException;

/**
 * Defines APIs for black-listing an application or a client.
 * An application is identified by a (name, vendor) pair, a client by its
 * client name.
 */
public interface BlacklistManager {

    /**
     * The name of the command line command for blacklisting.
     */
    static String COMMAND = "blacklist";

    /**
     * Blacklists the client with the supplied name.
     * @param clientName name of the client that will be blacklisted
     * @throws java.io.IOException if an IO error occurs
     */
    void blacklistClient(String clientName) throws IOException;

    /**
     * Blacklists all applications with the provided parameters
     * @param name name of the application
     * @param vendor name of the application vendor
     * @throws java.io.IOException if an IO error occurs
     */
    void blacklistApp(String name, String vendor) throws IOException;
}
