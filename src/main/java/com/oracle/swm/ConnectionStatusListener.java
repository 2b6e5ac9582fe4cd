package com.oracle.swm;

import com.oracle.vmagent.proxy.Proxy;

/**
 * The interface implemented by a connection status listeners that need to be notified about device
 * connection status changes (as well as an initial status).
 */
public interface ConnectionStatusListener {

    /**
     * Notification method that is called when the device connection is ready or not. The method is
     * called with false as a parameter when the proxy disconnects so the consumer can stop any its
     * external activities.
     *
     * @param proxy the proxy which status has been changed
     * @param isReady the flag showing the device connection is ready
     */
    void notifyStatusChanged(Proxy proxy, boolean isReady);
}
