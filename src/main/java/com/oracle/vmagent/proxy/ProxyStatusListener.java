package com.oracle.vmagent.proxy;

/**
 * Status codes passed to proxyStatusChanged. ProxyStarter.proxyStatusName has a name for each; 6
 * is not defined.
 */
public interface ProxyStatusListener {

    int PROXY_CREATED = 1;

    int PROXY_CONNECTED = 2;

    int PROXY_DISCONNECTED = 3;

    int PROXY_FAILED = 4;
    /**
     * Proxy shutdown notification is called on shutdown of a proxy that was completed or failed to connect.
     * The reasons are:
     * <ul>
     * <li>Shutdown notification is delivered for a proxy that succeeded completed the shutdown request.
     * <li>Shutdown notification is delivered for a proxy that failed to connect.
     * <li>Shutdown notification is delivered for a proxy that immediately disconnected as result of the version incompatibility.
     * </ul>
     */
    int PROXY_SHUTDOWN = 5;

    int PROXY_VERSION_INCOMPATIBLE = 7;

    /**
     * error may be null. ProxyImpl and ProxyStarter pass null, and ProxyImpl passes "" to its own
     * shutdown listeners.
     */
    void proxyStatusChanged(Proxy proxy, int status, String error);

}
