/*
 * Proxy command for a free-space query: the request carries the storage id, and the reply, built
 * from the request, adds the byte count that FileManagerHost reads from availableBytes.
 */
package com.sun.midp.io.j2me.storage;

import com.oracle.midp.proxy.ProxyCommand;

public class GetBytesAvailableForFilesCommand extends ProxyCommand {
    public int storageId;
    public long availableBytes;
    
    public GetBytesAvailableForFilesCommand() {
    }
    
    public GetBytesAvailableForFilesCommand(int storageId) {
        super(FLAVOR_REQUEST);
        this.storageId = storageId;
    }
    
    public GetBytesAvailableForFilesCommand(GetBytesAvailableForFilesCommand arg,
						    long availableBytes) {
        super(arg);
        this.storageId = arg.storageId;
        this.availableBytes = availableBytes;
    }
}
