/*
 * Proxy command asking for the temporary JAR file name of a suite in a storage; the reply, built
 * from the request, keeps both ids and adds the name and a status byte.
 */
package com.sun.midp.io.j2me.storage;

import com.oracle.midp.proxy.ProxyCommand;

public class GetTmpJarFileNameCommand extends ProxyCommand {
    public int storageId;
    public int suiteId;
    public String jarFileName;
    
    public GetTmpJarFileNameCommand() {
    }
    
    /**
     * Takes suiteId first, unlike the field order.
     */
    public GetTmpJarFileNameCommand(int suiteId, int storageId) {
        super(FLAVOR_REQUEST);
 	this.storageId = storageId;
	this.suiteId   = suiteId;
    }
    
    public GetTmpJarFileNameCommand(GetTmpJarFileNameCommand arg,
                                    String jarFileName, byte status) {
        super(arg);
	this.status    = status;
 	this.storageId = arg.storageId;
	this.suiteId   = arg.suiteId;
        this.jarFileName = jarFileName;
    }
}
