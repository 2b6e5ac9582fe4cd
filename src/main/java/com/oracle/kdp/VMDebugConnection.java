package com.oracle.kdp;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The VM's debug channel as KDP sees it. The implementation is also the monitor notified when the
 * VM connects (isVMConnected turns true).
 */
public interface VMDebugConnection {

    /**
     * What the VM sends, as a plain byte stream that ends when the channel closes.
     */
    InputStream getVmToKdpInputStream();

    /**
     * Each write(byte[]) goes to the VM as one channel packet, so write one JDWP packet per call.
     */
    OutputStream getKdpToVmOutputStream();

    /**
     * KDPMain.stop notifies this object, so a thread waiting here for isVMConnected wakes up and
     * can see its stop flag.
     */
    boolean isVMConnected();

    void close();
}
