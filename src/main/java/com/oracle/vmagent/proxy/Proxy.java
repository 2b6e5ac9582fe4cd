/*
 * Operations available on the proxy for one connected VM: its connector, connection name and
 * device info, memory monitor, KDP, properties, output encoding, and per-channel record handlers.
 */
package com.oracle.vmagent.proxy;

import com.oracle.kdp.KDP;
import com.oracle.vmagent.proxy.resource.ResourceInfoListener;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitor;

import java.io.IOException;

/**
 * The interface to the proxy instance, one instance per
 * connected VM.
 */

public interface Proxy {
    /**
     * A type byte to pass to askResourceInfo.
     */
    public static final byte RESOURCE_TYPE_HEAP = 0x00;

    public ProxyConnector getProxyConnector();

    public String getConnectionName();

    public String getDeviceInfo();

    public MemoryMonitor getMemoryMonitor();

    public void setProfilerListener(ProfilerStatusListener profiler);

    /**
     * The reply is delivered to listener; the boolean result and possible IOException come from
     * the implementation.
     */
    public boolean askResourceInfo(byte type, ResourceInfoListener listener) throws IOException;

    public KDP getKDP();

    public Object getProperty(Object key);

    public java.lang.String getOutputEncoding();

    /**
     * Routes records for channel cid to handler.
     */
    public void setRecordHandler(int cid, RecordHandler handler);

}
