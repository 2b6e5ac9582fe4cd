/*
 * Request to read part of an open remote file, identified by name and handle, with a byte buffer
 * and an offset for the data.
 */
package com.oracle.transfer;

public class GetFilePartCommand extends FileCommand {

    public byte[] data;
    public int offset;
    public GetFilePartCommand(){}


    public GetFilePartCommand(String fileName, int fileHandle, byte[] data, int offset) {
        super(fileName, fileHandle);
        this.data = data;
        this.offset = offset;
    }

    public GetFilePartCommand(GetFilePartCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }

    /**
     * Copies the buffer reference, not its contents, so a reply built from a request shares the
     * same array.
     */
    protected GetFilePartCommand(GetFilePartCommand cmd) {
        super(cmd);
        this.data = cmd.data;
        this.offset = cmd.offset;
    }
}
