/*
 * Converts hex strings to bytes and declares native JAR hash functions, with int codes and byte
 * lengths for MD5 and SHA-1; a 20-byte hash is 40 hex characters.
 */
package com.sun.midp.main;

import java.io.IOException;

public class JarHashUtil {
    public static final int HASH_ALGORITHM_MD5 = 0;
    public static final int MD5_HASH_LENGTH = 16;
    public static final int HASH_ALGORITHM_SHA1 = 1;
    public static final int SHA1_HASH_LENGTH = 20;
    
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // An odd length or any non-hex character gives null; an empty string gives an empty array.
        if ((len % 2) != 0) {
            return null;
        }
        byte[] data = new byte[len / 2];
        int i = 0;
        for (int j = 0; j < data.length; j++) {
            char c1 = s.charAt(i++);
            char c2 = s.charAt(i++);
            int k1 = Character.digit(c1, 16);
            int k2 = Character.digit(c2, 16);
            if ((k1 == -1) || (k2 == -1)) {
                return null;
            }
            // Example: "0aFf" gives digits 0 and 10, then 15 and 15, so bytes 0x0A and (byte)0xFF,
            // which is -1.
            data[j] = (byte)((k1 << 4 | k2) & 0xff);
        }
        return data;
    }

    public static native byte[] getJarHash(String jarPath, int algorithm) throws IOException;
    public static native boolean checkJarHash(String jarPath, byte[] expectedHash, int algorithm) throws IOException;
}
