/*
 * Request to close a remote file by name and handle; the status constructor copies a request into
 * a reply carrying status and error details.
 */
package com.oracle.transfer;

public class CloseFileCommand extends FileCommand {
    public CloseFileCommand(){}
    

    public CloseFileCommand(String fileName, int fileHandle) {
        super(fileName,  fileHandle);
        this.fileHandle = fileHandle;
    }

    public CloseFileCommand(CloseFileCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    private CloseFileCommand(CloseFileCommand cmd) {
        super(cmd);
    }
}
