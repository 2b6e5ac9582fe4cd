package com.sun.midp.io.j2me.storage;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * Request that asks whether a named resource exists; the answer comes back in the exists field.
 */
public class FileExistsCommand extends ProxyCommand {
    /** name of a resource to be checked for existence */
    public String name; 
    
    /** 
     * True if resource exists, false otherwise. 
     */
    public boolean exists;
    
    public FileExistsCommand() {
    }
    
    public FileExistsCommand(String name) {
        super(FLAVOR_REQUEST);
        this.name = name;
    }
    
    /**
     * Builds the reply: copies the name and request fields from arg and sets the answer.
     */
    public FileExistsCommand(FileExistsCommand arg, 
                               boolean exists) {
        super(arg);
        this.name   = arg.name;
        this.exists = exists;
    }    
}
