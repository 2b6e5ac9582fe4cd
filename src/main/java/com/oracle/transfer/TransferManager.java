package com.oracle.transfer;

import java.io.IOException;

/**
 * File operations on a remote file system; paths are interpreted by the remote side relative to
 * its working directory.
 */
public interface TransferManager {
    /**
     * Puts a local file to the remote file system.
     * @param localFile the path of the file being transferred in the local file
     * system
     * @param remoteFile the path of the file being created in the remote file system
     * @exception IllegalArgumentException if any parameter is <code>null</code> or not valid
     * @exception TransferException if the server does not allow to perform the operation
     * @exception IOException if there an I/O error
     */
    public void putFile(String localFile, String remoteFile)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Puts data to a file in the remote file system.
     * @param data the data being transferred
     * @param remoteFile the path of the file being created in the remote file system
     * @exception IllegalArgumentException if any parameter is <code>null</code> or not valid
     * @exception TransferException if the server does not allow to perform the operation
     * @exception IOException if there an I/O error
     */
    public void putFile(byte[] data, String remoteFile)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Puts data to a file in the remote file system.
     * @param data the data being transferred
     * @param remoteFile the path of the file being created in the remote file system
     * @param overwrite whether an existing remote file may be overwritten
     * @exception IllegalArgumentException if any parameter is <code>null</code> or not valid
     * @exception TransferException if the server does not allow to perform the operation
     * @exception IOException if there an I/O error
     */
    public void putFile(byte[] data, String remoteFile, boolean overwrite)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Gets data from a remote file system file and saves it to a local file.
     * @param remoteFile the path of the file being transferred in the remote file
     * system
     * @param localFile the path of the file being created in the local file system
     * @exception IllegalArgumentException if any parameter is <code>null</code> or not valid
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public void getFile(String remoteFile, String localFile)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Removes the remote file
     * @param remoteFile the path of the file being removed in the remote file
     * system
     * @exception IllegalArgumentException if remoteFile is <code>null</code> or not valid
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public void deleteFile(String remoteFile)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Removes the remote directory
     * @param remoteDir the path of the directory being removed in the remote file
     * system
     * @exception IllegalArgumentException if remoteDir is <code>null</code> or not valid
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public void deleteDir(String remoteDir)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Lists directory contents
     * @param remoteDir the path of the directory in the remote file
     * system
     * @return the names of the directory's entries
     * @exception IllegalArgumentException if remoteDir is <code>null</code> or not valid
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public String[] listDirContents(String remoteDir)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Creates a directory remotely
     * @param remoteDir the path of the directory created in the remote file
     * system
     * @exception IllegalArgumentException if remoteDir is <code>null</code> or not valid
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public void makeDir(String remoteDir)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Changes the remote working directory
     * @param newWorkDir the path of the new working directory in the remote file
     * system
     * @exception IllegalArgumentException if newWorkDir is <code>null</code> or not valid
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public void changeWorkDir(String newWorkDir)
        throws IllegalArgumentException, IOException, TransferException;
    
    /**
     * Returns the remote working directory
     * @exception IOException if there an I/O error
     * @exception TransferException if the server does not allow to perform the operation
     */
    public String printWorkDirCommand()
        throws IOException, TransferException;
}
