/*
 * Reads JAR files on the host with java.util.jar: one method loads a single entry's bytes, and the
 * other lists every entry name. Each call opens the JAR and closes it before returning.
 */
package com.sun.midp.jarutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarReaderHost implements JarReaderInterface {
    
    /**
     * Reads the whole entry into memory in 1024-byte chunks; null if the entry is missing.
     */
    public byte[] readJarEntry(String jarPath, String jarEntryName) throws IOException {
        try (JarFile jarFile = new JarFile(jarPath)) {
            JarEntry entry = jarFile.getJarEntry(jarEntryName);
            // The try-with-resources still closes the JarFile when this returns null.
            if (entry == null) {
                return null;
            }
            try (InputStream inputStream = jarFile.getInputStream(entry)) {
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    int n;
                    byte buf[] = new byte[1024];
                    // Only the n bytes actually read are copied, so a short last chunk adds no
                    // stale buffer bytes.
                    while ((n = inputStream.read(buf, 0, buf.length)) != -1) {
                        byteArrayOutputStream.write(buf, 0, n);
                    }
                    byteArrayOutputStream.flush();
                    return byteArrayOutputStream.toByteArray();
                }
            }
        }
    }

    public String[] getJarEntryNames(String jarPath) throws IOException {
        ArrayList<String> l = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                l.add(e.getName());
            }
        }
        // Names come in the JAR's own entry order, including any directory entries; a JAR without
        // entries yields an empty array.
        return l.toArray(new String[l.size()]);
    }
}
