/*
 * Forwards OTA install and delete notifications to the host as commands over a ProxyCommandRouter,
 * rather than posting them from here. Each public method builds an OTANotificationCommand and
 * passes it to sendCommand. sendCommand sends it and blocks until the host answers. Send failures
 * are only logged, so callers never see an exception from a notification.
 */
package com.sun.midp.installer;

import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.midletsuite.InstallInfo;

import java.io.IOException;

import org.apache.log4j.Logger;

public class OTANotificationProviderHost implements OTANotificationProviderInterface {
    
    private static final Logger LOGGER =
        Logger.getLogger(OTANotificationProviderHost.class);
    
    private ProxyCommandRouter router;

    public OTANotificationProviderHost(ProxyCommandRouter router) {
        this.router = router;
    }

    @Override
    public void postInstallMsgBackToProvider(InstallState state,
                                             InstallInfo info,
                                             String otaInstallMessage,
                                             String proxyUsername,
                                             String proxyPassword) {
        String url;
        // LIBlets and MIDlets declare the notify URL under different app properties. The value
        // read is passed to the command unchanged, even when it is null.
        if (info.isLIBlet()) {
            url = state.getAppProperty(LIBLET_NOTIFY_PROP);
        } else {
            url = state.getAppProperty(MIDLET_NOTIFY_PROP);
        }
        sendCommand(OTANotificationCommand.createPostInstallMsgBackToProviderCommand(url,
                                                              info.getID(),
                                                              otaInstallMessage,
                                                              proxyUsername,
                                                              proxyPassword));
    }

    @Override
    public void postQueuedDeleteMsgsBackToProvider(String proxyUsername,
                                                   String proxyPassword) {
        sendCommand(OTANotificationCommand.createPostQueuedDeleteMsgsBackToProvider(proxyUsername,
                                                             proxyPassword));
    }

    /**
     * Uses a fresh ResponseWaiter per command, so each notification waits only for its own reply.
     */
    private void sendCommand(OTANotificationCommand command) {
        ResponseWaiter waiter = new ResponseWaiter();
        try {
            boolean sent = router.sendCommand(command, waiter);
            // A false return means the command never left, so no reply will come; waiting here
            // would block for good.
            if (!sent) {
                LOGGER.error("Failed to send OTA notification.");
                return;
            }

            // Blocks the calling thread until the host replies; the reply itself is discarded.
            waiter.waitForResponse();
        } catch (IOException ex) {
            LOGGER.error("Failed to send OTA notification.", ex);
        }
    }
    
}
