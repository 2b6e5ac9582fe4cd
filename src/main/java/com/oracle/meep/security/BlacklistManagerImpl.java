package com.oracle.meep.security;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;

/**
 * Implementation of the BlacklistManager interface that sends blacklist
 * requests through a ProxyCommandRouter.
 */
public class BlacklistManagerImpl implements BlacklistManager {
    /** A ProxyCommandRouter to the Manager Host */
    private ProxyCommandRouter router;

    /**
     * Sends a command requesting the client to be blacklisted.
     * @param clientName the name of the client to blacklist
     * @throws java.io.IOException if an IO error occurs
     */
    public void blacklistClient(String clientName) throws IOException {
        // A refused send also gives a null response, so both cases throw here.
        ProxyCommand response = sendRequestAndWaitForResponse(new BlacklistCommand(clientName));
        if (response == null) {
            throw new RuntimeException("Got null response");
        }
    }

    /**
     * Sends a command requesting the application to be blacklisted.
     * @param appName name of the application
     * @param vendor name of the application vendor
     * @throws java.io.IOException if an IO error occurs
     */
    public void blacklistApp(String appName, String vendor) throws IOException {
        ProxyCommand response = sendRequestAndWaitForResponse(new BlacklistCommand(appName, vendor));
        if (response == null) {
            throw new RuntimeException("Got null response");
        }
    }

    /**
     * Returns null when the router refuses the command or no response arrives. Any response with
     * status other than 1 is rejected with IllegalArgumentException.
     */
    private ProxyCommand sendRequestAndWaitForResponse(ProxyCommand cmd) throws IOException {
        ResponseWaiter waiter = new ResponseWaiter();
        ProxyCommand rsp = null;
        if (router.sendCommand(cmd, waiter)) {
            rsp = waiter.waitForResponse();
            if (rsp != null && rsp.status != ProxyCommand.STATUS_OK) {
                throw new IllegalArgumentException();
            }
        }
        return rsp;
    }

    /**
     * Creates a new BlacklistManagerImpl.
     * @param router the ProxyCommandRouter to send commands to the client providers
     */
    public BlacklistManagerImpl(ProxyCommandRouter router) {
        this.router = router;
    }
}
