package com.oracle.vmagent.proxy;

import com.oracle.kdp.KDPInternal;
import com.oracle.vmagent.proxy.resource.ResourceInfoListener;
import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitor;
import com.oracle.vmagent.util.Statistics;
import com.oracle.vmagent.vmmodel.VMModel;

import java.io.IOException;

/**
 * The proxy represents a connection to a target VM.
 */
public interface ProxyInternal extends Proxy, DeviceConnection, Runnable {

    /**
     * Same value as ProxyImpl.RESOURCE_TYPE_HEAP; used as a request type for askResourceInfo.
     */
    byte RESOURCE_TYPE_HEAP = 0;

    Statistics getStatistics();

    ProxyConnector getProxyConnector();

    String getConnectionName();

    String getDeviceInfo();

    void setDeviceInfo(String deviceInfo);

    Options getOptions();

    VMModel getVMModel();

    MemoryMonitor getMemoryMonitor();

    /**
     * Runs the proxy on a new thread. run() from Runnable runs it on the caller's thread instead.
     */
    void start();

    void shutdown();

    /**
     * Check keep connected setting to decide whether reconnect is needed in case of socket timeout or drop
     *
     * @return true if reconnect is needed
     */
    boolean keepConnected();

    /**
     * Set system profiler status listener.
     *
     * @param profilerListener
     */
    void setProfilerListener(ProfilerStatusListener profilerListener);

    /**
     * ProxyImpl returns false, rather than throwing, when it is not running.
     */
    boolean askResourceInfo(byte resourceType, ResourceInfoListener resourceInfoReceiver) throws IOException;

    KDPInternal getKDP();

    Object getProperty(Object key);

    void setProperty(Object key, Object value);

    String getOutputEncoding();

    void setConnectionName(String connectionName);

    void setTransport(AgentTransport transport);

    VMConnectionManager getConnectionManager();

    /**
     * ProxyImpl calls these listeners when shutdown() is first invoked.
     */
    void addShutdownListener(ProxyStatusListener stateListener);
}
