package com.oracle.vmagent.proxy;

/**
 * {@link ProxyConnector} events listener
 *
 */
public interface ProxyConnectorEventListener {
    /**
     * a devie busy event for that event indicate that
     * {@code #proxyConnectorEvent(int, String)} string information will be reason
     * for busy state.
     */
    public static final int DEVICE_BUSY_EVENT = 1;

    /**
     * a shutdown event for that event indicate that
     * {@code #proxyConnectorEvent(int, String)} string information will null.
     */
    public static final int SHUTDOWN_EVENT = 2;

    /**
     * When the connector event occur connector is calling this
     * on all listeners.
     * @param event the event type
     * @param info if event has additional info to display
     */
    public void proxyConnectorEvent(int event, String info);
}
