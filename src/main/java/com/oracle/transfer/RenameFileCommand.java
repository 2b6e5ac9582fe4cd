/*
 * Request to rename a remote file from fileName to newFileName; the status constructor copies both
 * names into a reply with status and error details.
 */
package com.oracle.transfer;

public class RenameFileCommand extends TransferCommand {
    public String fileName;
    public String newFileName;
    public RenameFileCommand(){}
    
    public RenameFileCommand(String fileName, String newFileName) {
        super(FLAVOR_REQUEST);
    
        this.fileName = fileName;
        this.newFileName = newFileName;
    }
    
    public RenameFileCommand(RenameFileCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    /**
     * Private, so copies are made only through the status constructor.
     */
    private RenameFileCommand(RenameFileCommand cmd) {
        super(cmd);
        this.fileName = cmd.fileName;
        this.newFileName = cmd.newFileName;
    }
}
