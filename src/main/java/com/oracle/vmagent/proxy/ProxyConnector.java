package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An abstract class that reserves several transport type constants and
 * provides the basic {@link #connect(Options)} and {@link #shutdown()}
 * operations on top of a transport supplied by derived classes.
 * <p>
 */
abstract public class ProxyConnector {
    /** Socket transport constant */
    public final static int SOCKET_TRANSPORT = 1;
    /** Server socket transport constant */
    public final static int SERVER_SOCKET_TRANSPORT = 2;
    /** Hardware serial transport constant */
    public final static int SERIAL_TRANSPORT = 3;
    /** Flight Recorder transport constant */
    public final static int FLIGHT_RECORDER_TRANSPORT = 5;

    /** The proxy or null if never been connected */
    protected ProxyInternal proxy;

    /** The transport for communications with the proxy. */
    protected AgentTransport transport;

    /** true if connection attempts should cease. */
    protected volatile boolean stopTryingToConnect;

    private final ArrayList<ProxyConnectorEventListener> listeners = new ArrayList<>();

    protected int deviceSecurityFlags = 0;

    /**
     * device runtime version
     */
    protected int[] runtimeVersion = new int[3];

    /**
     * constant define vm version - JMEE 8.1 running VM version
     */
    public static final int JMEE_8_1 = 1;
    /**
     * constant define vm version - JMEE 8.2 or latest with new protocol handler
     */
    public static final int JMEE_8_2 = 2;

    /**
     * @return the transport type for this connector ie SOCKET_TRANSPORT
     */
    abstract public int getTransportType();

    /**
     * @return the name of the connection this is the path and port etc.
     */
    abstract public String getConnectionName();

    /**
     * @return the device runtime version info
     * @throws IOException
     */
    public int[] getRuntimeVersion() throws IOException {
        return runtimeVersion;
    }

    /**
     * @return whether the device is known; false by default
     */
    public boolean deviceKnown() {
        return false;
    }

    /**
     * @return the device id; null by default
     */
    public String deviceId() {
        return null;
    }

    /**
     * @return the connected transport
     * @throws IOException on connect
     */
    abstract protected AgentTransport connectTransport() throws IOException;

    /**
     * Disconnect the transport
     */
    abstract protected void disconnectTransport() throws IOException;

    /**
     * Shutdown the connector.
     */
    public void shutdown() throws IOException {
        Logger.debug("Shutdown proxy connector: proxy=@%d", proxy != null ? proxy.hashCode() : 0);

        if (proxy != null) {
            proxy.shutdown();
        }

        // Set after proxy.shutdown() so the connect loop in its thread stops after its current
        // pass.
        stopTryingToConnect = true;

        disconnect();
    }

    /**
     * The subclass hook runs first, then the transport is closed and cleared so a later disconnect
     * does nothing to it.
     */
    void disconnect() throws IOException {
        disconnectTransport();

        if (transport != null) {
            transport.close();
            transport = null;
        }
    }

    protected void shutdownSilent() {
        try {
            shutdown();
        } catch (IOException e) {
            // No action
        }
    }

    protected void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // No action
        }
    }

    public void connect(final Options options) {
        new Thread(new Runnable() {
            public void run() {
                do {
                    try {
                        // Cleared at the start of every pass, so a shutdown that happens between
                        // passes is lost.
                        stopTryingToConnect = false;

                        // Connect transport
                        transport = connectTransport();

                        // The VM version is read from runtimeVersion, which a subclass fills
                        // during connectTransport(); while its first element is 0 the 8.2 proxy is
                        // chosen.
                        proxy = ProxyFactory.getInstance().createProxy(getVMVerion(), options, ProxyConnector.this);
                        proxy.setConnectionName(getConnectionName());
                        proxy.setTransport(transport);

                        proxy.run();
                    } catch (DeviceBusyException e) {
                        notifyProxyConnectorEvent(ProxyConnectorEventListener.DEVICE_BUSY_EVENT, e.getMessage());

                        try {
                            // Waits 2 s after a busy device before looping, so a retry does not
                            // hammer the device.
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            // no action
                        }
                    } catch (IOException e) {
                        Logger.debug("Proxy connection failed: " + e);
                    } catch (RuntimeException e) {
                        // No proxy for the device's version (e.g. 8.1 without proxies/proxy_8.1.jar):
                        // reported, then retried like a busy device
                        Logger.error("Cannot create a proxy for the device: " + e.getMessage());
                        sleep(2000);
                    }

                    try {
                        disconnect();
                    } catch (IOException e) {
                        // no action
                    }
                } while (!stopTryingToConnect && (proxy != null ? proxy.keepConnected() : options.reconnectOnDrop));

                shutdownSilent();

                notifyProxyConnectorEvent(ProxyConnectorEventListener.SHUTDOWN_EVENT, null);
            }
        }).start();
    }

    /**
     * add listener to this connection
     * @param listener object to add
     * @return always true
     */
    public boolean addProxyConnectorListener(ProxyConnectorEventListener listener) {
        return listeners.add(listener);
    }

    /**
     * remove listener from this connection
     * @param listener object
     * @return true if was listener
     */
    public boolean removeProxyConnectorEventListener(ProxyConnectorEventListener listener) {
        return listeners.remove(listener);
    }

    /**
     * notify all connection listeners when event occurs
     * @param event integer defined in the {@link ProxyConnectorEventListener}
     * @param info string info decribing the event - can be null
     */
    protected void notifyProxyConnectorEvent(int event, String info) {
        // Iterates over a copy so a listener can add or remove listeners during the callback.
        for (ProxyConnectorEventListener listener : new ArrayList<>(listeners)) {
            listener.proxyConnectorEvent(event, info);
        }
    }

    /**
     * Version 8.1 gives JMEE_8_1; everything else, including an unread version, gives
     * JMEE_8_2.
     */
    public int getVMVerion() {
        if (runtimeVersion[0] == 0) {
            /* The information is not read. */
            new IllegalStateException("Runtime vertion isn't initialized");
        } else {
            if (runtimeVersion[0] == 8 && runtimeVersion[1] == 1) {
                return JMEE_8_1;

            }
        }
        /* Default is the latest one. */
        return JMEE_8_2;
    }

}
