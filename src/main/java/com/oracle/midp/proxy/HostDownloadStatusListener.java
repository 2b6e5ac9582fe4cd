package com.oracle.midp.proxy;

import com.sun.midp.installer.DownloadJob;

/**
 * Status of host request. Listener to be notified on download completed
 *
 */
public interface HostDownloadStatusListener {
    /**
     * downloadCompleted sends notification about download jad/or jar
     * onto device has completed
     *
     * @param job - job object instance with jad url and other related data
     * @param jadData - byte array contained downloaded jad descriptor
     * @param responseCode - response code
     */
    void downloadCompleted(DownloadJob job, byte[] jadData, int responseCode);
}
