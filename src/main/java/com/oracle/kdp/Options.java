package com.oracle.kdp;

/**
 * Settings of one KDP session; also the monitor on which the debugger side waits until the VM
 * connection is up (setReady).
 */
public class Options {
    /**
     * The VM is reached through the proxy's VMDebugConnection, not through remoteHost:remotePort.
     */
    public boolean useModel = true;
    /**
     * Port the debugger attaches to.
     */
    public int localPort;
    /**
     * Used only when useModel is false.
     */
    public String remoteHost;
    public int remotePort;
    /**
     * Volatile so that a flag set on another thread is seen by the waiting debugger side. setReady
     * does not notify; waiters wake only on a notifyAll of this object.
     */
    private volatile boolean ready;

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setReady() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }
}
