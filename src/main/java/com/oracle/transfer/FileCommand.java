/*
 * Base for commands on one remote file, holding its name and an integer handle; both naming
 * constructors pass the request flavor.
 */
package com.oracle.transfer;

public class FileCommand extends TransferCommand {
    public String fileName;
    public int fileHandle;
    public FileCommand(){}
    
    /**
     * Leaves fileHandle at 0, for requests that address the file only by name.
     */
    protected FileCommand(String fileName) {
        super(FLAVOR_REQUEST);
        this.fileName = fileName;
    }
    
    protected FileCommand(String fileName, int fileHandle) {
        super(FLAVOR_REQUEST);
        this.fileName = fileName;
        this.fileHandle = fileHandle;
    }
    
    protected FileCommand(FileCommand cmd) {
        super(cmd);
        this.fileHandle = cmd.fileHandle;
        this.fileName = cmd.fileName;
    }
}
