/*
 * Request to create a remote directory whose name is relative to the current directory.
 */
package com.oracle.transfer;

public class MakeDirCommand extends TransferCommand {
    /**
     * The directory's name, relative to a current directory.
     */
    public String dirName;
    public MakeDirCommand(){}
    

    public MakeDirCommand(String dirName) {
        super(FLAVOR_REQUEST);
    
        this.dirName = dirName;
    }
    
    /**
     * Builds a reply from a request by copying dirName and errorDetails, then overwriting status
     * and errorDetails with the outcome.
     */
    public MakeDirCommand(MakeDirCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    protected MakeDirCommand(MakeDirCommand cmd) {
        super(cmd);
        this.dirName = cmd.dirName;
    }
}
