package com.sun.kvem.netmon;

/**
 * Callback that receives each network monitor event after it has been deserialized.
 */
public interface NetworkMonitorEventListener {
    /**
     * New trace event received
     * 
     * @param event Event object
     */
    void newNetworkMonitorEventReceived(NetworkMonitorEvent event);
}
