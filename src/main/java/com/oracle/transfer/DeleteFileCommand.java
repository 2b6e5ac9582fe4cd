/*
 * Request to delete a remote file by name; the status constructor copies a request into a reply
 * and sets its status and error details.
 */
package com.oracle.transfer;

public class DeleteFileCommand extends FileCommand {
    public DeleteFileCommand(){}
    

    public DeleteFileCommand(String fileName) {
        super(fileName);
    }
    
    public DeleteFileCommand(DeleteFileCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    private DeleteFileCommand(DeleteFileCommand cmd) {
        super(cmd);
    }
}
