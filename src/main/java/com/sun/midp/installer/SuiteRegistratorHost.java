/*
 * Registers a new suite through the host in three blocking steps. It asks the host for a temporary
 * JAR filename, uploads the local JAR to that name with TransferManager, then sends a
 * StoreSuiteCommand. The reply becomes a suite ID or an exception. Each command goes over the
 * router and waits on its own ResponseWaiter. A command that cannot be sent, or that gets no
 * response, makes storeSuite return 0.
 */
package com.sun.midp.installer;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.transfer.TransferManager;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.io.j2me.storage.GetTmpJarFileNameCommand;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;
import com.sun.midp.midletsuite.StoreSuiteCommand;

import java.io.IOException;
import java.nio.file.Paths;

public class SuiteRegistratorHost implements SuiteRegistratorInterface {
    
    private ProxyCommandRouter router;
    private TransferManager transferManager;
    
    public SuiteRegistratorHost(ProxyCommandRouter router,
            TransferManager transferManager) {
        this.router = router;
        this.transferManager = transferManager;
    }

    /**
     * Returns 0 rather than throwing when either command is not sent or the host gives no
     * response. Transport IOExceptions become network AMSIOExceptions.
     */
    @Override
    public int storeSuite(InstallData data, InstallListener listener)
            throws AMSIOException, InvalidJadException,
            MIDletSuiteLockedException, SecurityException {
        // The downloaded jar is copied to the temporary jar file named by
        // the host before the suite is stored there.
        String jarFilename = data.jarFilename;
        String tmpJarFilename;
        
        try {
            // Get the tmp jar file name from the host
            ResponseWaiter responseWaiter = new ResponseWaiter();
            GetTmpJarFileNameCommand getTmpJarCmd =
                    new GetTmpJarFileNameCommand(data.suiteId, data.storageId);
            boolean sn = router.sendCommand(getTmpJarCmd, responseWaiter);
            // A false send or null reply stops here, before anything is uploaded.
            if (!sn) {
                return 0;
            }
            GetTmpJarFileNameCommand resp =
                    (GetTmpJarFileNameCommand) responseWaiter.waitForResponse();
            if (resp == null) {
                return 0;
            }
            tmpJarFilename = resp.jarFileName;
        } catch (IOException ex) {
            throw AMSIOException.newNetworkIOException(null, ex);
        }
        
        try {
            // Copies the local JAR to the host's temporary name; this must finish before
            // StoreSuiteCommand is sent.
            transferManager.putFile(
                    Paths.get(jarFilename).toString(), tmpJarFilename);
        } catch (IOException e) {
            throw AMSIOException.newNetworkIOException(null, e);
        }
        
        ResponseWaiter storeResponseWaiter = new ResponseWaiter();
        StoreSuiteCommand storeSuiteCommand = new StoreSuiteCommand(data);
        
        StoreSuiteCommand response;
        try {
            try {
                // data.jarFilename holds the host's temporary name only while sendCommand runs.
                // The finally block restores the local name whether sending succeeds, returns
                // false or throws, and it does so before waiting for the reply.
                data.jarFilename = tmpJarFilename;
                boolean sent = router.sendCommand(storeSuiteCommand,
                        storeResponseWaiter);
                if (!sent) {
                    return 0;
                }
            } finally {
                data.jarFilename = jarFilename;
            }
            response = (StoreSuiteCommand)
                storeResponseWaiter.waitForResponse();
        } catch (IOException ex) {
            throw AMSIOException.newNetworkIOException(null, ex);
        }
        if (response != null) {
            // Only STATUS_OK yields a suite ID; any other status is turned into an exception by
            // errorType.
            if (response.status == ProxyCommand.STATUS_OK) {
                return response.suiteId;
            }
            // errorType 0 raises RuntimeException and 1 raises InvalidJadException with the host's
            // error code. 2 raises SecurityException, 3 a file AMSIOException, and 4
            // MIDletSuiteLockedException. Any other value raises RuntimeException naming the type.
            switch (response.errorType) {
                case 0:
                    throw new RuntimeException(response.errorMessage);
                case 1:
                    throw new InvalidJadException(response.errorCode,
                            response.errorMessage);
                case 2:
                    throw new SecurityException(response.errorMessage);
                case 3:
                    throw AMSIOException.newFileIOException(response.errorMessage);
                case 4:
                    throw new MIDletSuiteLockedException(response.errorMessage);
                default:
                    throw new RuntimeException("Unknown error type " +
                        response.errorType + ", " + response.errorMessage);
            }
        }
        return 0;
    }

    @Override
    public InstallListener wrapListener(InstallListener midletListener) {
        // Returns the given listener unchanged.
        return midletListener;
    }
    
}
