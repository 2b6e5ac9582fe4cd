package com.oracle.transfer;

/**
 * First exchange of a session, returning path rules, the working directory and file system roots.
 */
public class GetTransferInitialCommand extends TransferCommand {
    /**
     * The file separator symbol: "/" on UNIX, "\" on Windows.
     */
    public char fileSeparator;
    
    /**
     * The flag indicating if case matters in file paths.
     */
    public boolean isPathCaseSensitive;
    
    /**
     * A current working directory.
     */
    public String workingDir;
    
    /**
     * The array of file system roots.
     */
    public String[] fsRoots;
    public GetTransferInitialCommand(){
        // Unlike the other no-argument constructors, this one sets command code 1 because the
        // request itself carries no arguments.
        super(FLAVOR_REQUEST);
    }
    
    public GetTransferInitialCommand(GetTransferInitialCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    protected GetTransferInitialCommand(GetTransferInitialCommand cmd) {
        super(cmd);
        this.fileSeparator = cmd.fileSeparator;
        this.isPathCaseSensitive = cmd.isPathCaseSensitive;
        this.workingDir = cmd.workingDir;
        // The roots array is shared with the source command, not copied.
        this.fsRoots = cmd.fsRoots;
    }
}
