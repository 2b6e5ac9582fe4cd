package com.oracle.meep.security;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.installer.InvalidJadException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ManagerHost side of the AuthenticationProviderInterface.
 */
public final class AuthenticationProviderManagerHost
    implements AuthenticationProviderInterface {

    /**
     * A reference to the ProxyCommandRouter to send commands to the client
     * providers.
     */
    private ProxyCommandRouter router;

    /**
     * Constructor for the AuthenticationProviderManagerHost.
     * @param router the ProxyCommandRouter to send commands to the client providers.
     */
    public AuthenticationProviderManagerHost(ProxyCommandRouter router) {
	    this.router = router;
    }

    /**
     * Sends the MIDlet suite's properties and jar contents through the router
     * and returns the array of client names from the response.
     *
     * @param info the MIDlet suite's jad properties.
     * @param jar a stream with the MIDlet suite's jar file.
     *
     * @return an array of client names associated with the MIDlet's certificate,
     *         or null if the jar could not be read or no response was received
     *
     * @throws InvalidJadException if the application failed authentication
     */
    public String[] authenticateApplication(MIDletProperties info, InputStream jar)
        throws InvalidJadException {

		// Values are collected in the same order as the names, so index i of both arrays describes
		// one property.
		String[] pnames = info.getPropertiesNames();
		String[] pvalues = new String[pnames.length];
		for (int i=0; i<pnames.length; i++){
			pvalues[i] = info.getProperty(pnames[i]);
        }

        // Reads the whole jar into memory, up to the end of the stream.
        byte[]  jarStream = null;
        try {
            jarStream = jar.readAllBytes();
        } catch (IOException ex) {
            // An unreadable jar yields null instead of an authentication failure.
            return null;
        }
        AuthenticateApplicationCommand cmd = new AuthenticateApplicationCommand(
                pnames,
                pvalues,
                info.isJADPresent(),
                jarStream);

        ResponseWaiter waiter = new ResponseWaiter();
        AuthenticateApplicationCommand rsp;
        try {
            // A command the router refuses is treated like a lost response and returns null.
            if (!router.sendCommand(cmd, waiter)) {
                return null;
            }
            rsp = (AuthenticateApplicationCommand)waiter.waitForResponse();
        } catch (IOException ex) {
            return null;
        }
        // A response status of 4 is mapped to a failed authentication; any other status returns
        // the client list.
        if (null != rsp && ProxyCommand.STATUS_INVALID_ARGUMENT == rsp.status) {
            throw new InvalidJadException(-1);
        }
        return (null != rsp) ? rsp.client : null;
    }
}
