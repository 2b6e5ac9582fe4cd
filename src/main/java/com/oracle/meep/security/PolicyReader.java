/*
 * Parses a policy stream, reporting what it finds through the given callback.
 */
package com.oracle.meep.security;

import java.io.IOException;
import java.io.InputStream;

public interface PolicyReader {
    public void readConfiguration(InputStream policy, PolicyReaderCallback callback) throws IOException, PolicyReaderException;
}
