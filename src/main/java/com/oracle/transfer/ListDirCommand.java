/*
 * Request to list a remote directory named relative to the current directory; contents holds the
 * names of its entries.
 */
package com.oracle.transfer;

public class ListDirCommand extends TransferCommand {
    /**
     * The directory's name, relative to a current directory.
     */
    public String dirName;
    
    /**
     * The names of the directory's entries.
     */
    public String[] contents;
    public ListDirCommand(){}
    

    public ListDirCommand(String dirName) {
        super(FLAVOR_REQUEST);
    
        this.dirName = dirName;
    }
    
    /**
     * Reply constructor: copies dirName and contents from the request, then records status and
     * error details.
     */
    public ListDirCommand(ListDirCommand cmd, byte status, String errorDetails) {
        this(cmd);
        this.status = status;
        this.errorDetails = errorDetails;
    }
    
    /**
     * contents is copied by reference, so request and reply share one array.
     */
    protected ListDirCommand(ListDirCommand cmd) {
        super(cmd);
        this.dirName = cmd.dirName;
        this.contents = cmd.contents;
    }
}
