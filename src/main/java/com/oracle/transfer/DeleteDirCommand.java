/*
 * Request to delete a remote directory whose name is relative to the current working directory.
 */
package com.oracle.transfer;

public class DeleteDirCommand extends TransferCommand {
    /**
     * The directory's name, relative to a current directory.
     */
    public String dirName;
    public DeleteDirCommand(){}
    

    public DeleteDirCommand(String dirName) {
        super(FLAVOR_REQUEST);
    
        this.dirName = dirName;
    }
    
   /**
    * Builds a reply from a request: the copy keeps dirName and errorDetails, then status and
    * errorDetails are overwritten with the outcome.
    */
   public DeleteDirCommand(DeleteDirCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    protected DeleteDirCommand(DeleteDirCommand cmd) {
        super(cmd);
        this.dirName = cmd.dirName;
    }
}
