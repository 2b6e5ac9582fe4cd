package com.sun.midp.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to resources bundled with the AMS.
 */
public class ResourceHandler {
    /**
     * Name that marks a 'file:' URL of a preinstalled application served from the AMS resources;
     * null when there are none.
     */
    public static String PREINSTALLED_APP_NAME = null;

    /**
     * Reads an AMS resource from the class path.
     *
     * @param name resource name, relative to the class path root
     * @return the resource bytes
     * @exception IOException if the resource is missing or cannot be read
     */
    public static byte[] getAmsResource(String name) throws IOException {
        try (InputStream in = ResourceHandler.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IOException("Resource not found: " + name);
            }
            return in.readAllBytes();
        }
    }
}
