package com.sun.midp.io.j2me.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access used by the storage layer; FileManagerHost gives the host version.
 */
public interface FileInterface {
    /** Local name for the temporary copy of a JAR file */
    final static String JAR_TMP_FILENAME = "j.tmp";    
    /**
     * Return the number of bytes available for files 
     * in the given storage.
     *
     * @param storageId storage to look in
     * @return bytes available
     */
    long getBytesAvailableForFiles(int storageId);
    /**
     * Return root folder of the private files location.
     *
     * @param storageId storage to look in
     * @return name of the storage root folder
     */
    String getStorageRootFolder(int storageId);
    /**
     * Checks is the given file exits.
     *
     * @param fileName name of the file to check
     *
     * @return true if exists
     */
    boolean exists(String fileName);
    /**
     * Deletes the given file.
     *
     * @param fileName name of the file
     *
     * @exception IOException if there is a fault
     */
    void delete(String fileName) throws IOException;
    /**
     * Create an input stream for a resource file for reading.
     *
     * @param fileName the name of the file, including the path.
     *
     *
     * @return InputStream for the file
     */
    InputStream openRead(String fileName) throws IOException;
    /**
     * Create an output stream for a resource file for writing.
     *
     * @param fileName the name of the file, including the path.
     *
     *
     * @return OutputStream for the file
     */
    OutputStream openWrite(String fileName) throws IOException;
}
