/*
 * Request to open a remote file by name in a mode, READ (1) or WRITE (2); fileSize is not set by
 * the request constructor but is copied into replies.
 */
package com.oracle.transfer;

public class OpenFileCommand extends FileCommand {
    public static final int READ = 1;
    public static final int WRITE = 2;
    public int mode;
    public int fileSize;
    public OpenFileCommand(){}
    
    /**
     * Uses the name-only FileCommand constructor, so fileHandle starts at 0.
     */
    public OpenFileCommand(String fileName, int mode) {
        super(fileName);
        this.mode = mode;
    }
    
    public OpenFileCommand(OpenFileCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    private OpenFileCommand(OpenFileCommand cmd) {
        super(cmd);
        this.mode = cmd.mode;
        this.fileSize = cmd.fileSize;
    }
}
