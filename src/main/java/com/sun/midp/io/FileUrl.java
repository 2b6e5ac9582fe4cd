package com.sun.midp.io;

/**
 * Converts between file paths and the encoded form used in 'file:' URLs.
 */
public class FileUrl {
    /**
     * Encodes the spaces of a file path or 'file:' URL as %20; the rest, including a
     * 'file:///' prefix, is kept.
     *
     * @param path file path or URL
     * @return the encoded path
     */
    public static String encodeFilePath(String path) {
        // Only spaces change: "/a b/c.jar" becomes "/a%20b/c.jar". An existing "%" is left as it
        // is.
        return path == null ? null : path.replace(" ", "%20");
    }

    /**
     * Decodes %20 in a file path back to spaces.
     *
     * @param path encoded file path
     * @return the decoded path
     */
    public static String decodeFilePath(String path) {
        return path == null ? null : path.replace("%20", " ");
    }
}
