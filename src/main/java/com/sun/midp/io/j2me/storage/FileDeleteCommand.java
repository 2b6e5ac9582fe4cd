/*
 * Proxy command carrying the name of a resource to delete; the String constructor makes a request,
 * and the copy constructor carries the name over.
 */
package com.sun.midp.io.j2me.storage;

import com.oracle.midp.proxy.ProxyCommand;

public class FileDeleteCommand extends ProxyCommand {
    /** name of a resource to be deleted */
    public String name;
    
    public FileDeleteCommand() {
    }
    
    public FileDeleteCommand(String name) {
        super(FLAVOR_REQUEST);
        this.name = name;
    }
    
    public FileDeleteCommand(FileDeleteCommand arg) {
        super(arg);
        this.name = arg.name;
    }
}
