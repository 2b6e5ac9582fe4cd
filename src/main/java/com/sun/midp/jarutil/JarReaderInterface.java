/*
 * Reads one entry's bytes from a JAR path, or lists its entry names.
 */
package com.sun.midp.jarutil;

import java.io.IOException;

public interface JarReaderInterface {
    byte[] readJarEntry(String jarPath, String jarEntryName) throws IOException;
    String[] getJarEntryNames(String jarPath) throws IOException;
}
