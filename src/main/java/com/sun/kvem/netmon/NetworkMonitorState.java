package com.sun.kvem.netmon;

/**
 * Lets a component register the single listener that network monitor events are delivered to.
 */
public interface NetworkMonitorState {

    /**
     * Sets the listener that receives network monitor events.
     * 
     * @param consumer listener object
     */
    void setEventListener(NetworkMonitorEventListener consumer);

}
