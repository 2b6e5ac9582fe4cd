/*
 * Host-side file access for the storage layer. The free-space query goes as a command through the
 * proxy router and blocks for its reply, and the root folder comes from the proxy's options.
 * Existence checks, deletion and stream opening work directly on the local file system through
 * java.io.
 */
package com.sun.midp.io.j2me.storage;

import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManagerHost implements FileInterface {
    
    private ProxyCommandRouter router;
    
    public FileManagerHost(ProxyCommandRouter router) {
        this.router = router;
    }
    
    public long getBytesAvailableForFiles(int storageId) {
	GetBytesAvailableForFilesCommand request = 
	    new GetBytesAvailableForFilesCommand(storageId);
	ResponseWaiter waiter = new ResponseWaiter();
	GetBytesAvailableForFilesCommand response;
	try {
	    // A false return means the request was not sent, so there is no reply to wait for; -1
	    // stands for an unknown byte count here, on an IOException and on a null reply.
	    if (!router.sendCommand(request, waiter)) {
		return -1;
	    }
	    response = (GetBytesAvailableForFilesCommand)waiter.waitForResponse();
	} catch (IOException e) {
	    return -1;
	}
	return (response != null ? response.availableBytes : -1);
    }
    
    /**
     * storageId is ignored here: every storage maps to the proxy's -storageRoot folder (by default
     * the JVM temp directory), with a trailing separator so a file name can be appended directly.
     */
    public String getStorageRootFolder(int storageId) {
        return router.getProxy().getOptions().storageRoot
	    + System.getProperty("file.separator");
    }
    
    public boolean exists(String fileName) {
	return new File(fileName).exists();
    }
    
    public void delete(String fileName) throws IOException {
	new File(fileName).delete();
    }
    
    public InputStream openRead(String fileName) 
	throws IOException {
	return new FileInputStream(fileName);
    }
    
    public OutputStream openWrite(String fileName) 
	throws IOException {
        // FileOutputStream creates the file or truncates an existing one, so writing always starts
        // from an empty file.
        return new FileOutputStream(fileName);
    }
}
