package com.oracle.transfer;

/**
 * Request and reply for changing the remote working directory; the reply copies the request and
 * adds status and error details.
 */
public class ChangeWorkDirCommand extends TransferCommand {
    /**
     * The directory's name, relative to a current directory.
     */
    public String dirName;
    public ChangeWorkDirCommand(){}
    

    public ChangeWorkDirCommand(String dirName) {
        // The request flavor is passed to the proxy layer; every transfer command here uses the
        // same flavor.
        super(FLAVOR_REQUEST);
    
        this.dirName = dirName;
    }
    
    /**
     * Builds a reply from a request so that the reply keeps the request's directory name.
     */
    public ChangeWorkDirCommand(ChangeWorkDirCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    protected ChangeWorkDirCommand(ChangeWorkDirCommand cmd) {
        super(cmd);
        this.dirName = cmd.dirName;
    }
}
