package com.oracle.kdp;

/**
 * KDP as the proxy drives it: the VM side comes from the proxy's debug channel.
 */
public interface KDPInternal extends KDP {

    /**
     * Must be set before start, because start hands it to the new session.
     */
    void setVMDebugConnection(VMDebugConnection vmDebugConnection);

    /**
     * The VM opened its debug channel; the streams of vmDebugConnection may be new ones.
     */
    void notifyVMConnect();
}
