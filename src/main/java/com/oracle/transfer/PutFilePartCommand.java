/*
 * Request to write a byte buffer to an open remote file, identified by name and handle, at the
 * given offset.
 */
package com.oracle.transfer;

public class PutFilePartCommand extends FileCommand {
    public byte[] data;
    public int offset;
    public PutFilePartCommand(){}
    
    public PutFilePartCommand(String fileName, int fileHandle, byte[] data, int offset) {
        super(fileName,  fileHandle);
        this.data = data;
        this.offset = offset;
    }
    
    /**
     * Reply constructor: keeps name, handle and errorDetails from the request, then sets status
     * and error details; the reply carries no data and offset 0.
     */
    public PutFilePartCommand(PutFilePartCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    protected PutFilePartCommand(PutFilePartCommand cmd) {
        super(cmd);
        this.data = null;
        this.offset = 0;
    }
}
