package com.sun.midp.installer;

import com.sun.midp.main.AMSIOException;

import java.io.OutputStream;

/**
 * Downloads the jad and jar resources of a suite being installed.
 */
public interface ResourceDownloader {
    
    /**
     * ResourceProvisioning.providesJad first selects the downloader for the URL, then asks this.
     */
    boolean providesJad();
    
    DownloadJob createJarDownloadJob(String spec) throws AMSIOException;

    DownloadJob createJadDownloadJob(String spec) throws AMSIOException;
    
    /**
     * Returns the number of bytes downloaded, which downloadJar keeps as the JAR size.
     */
    int downloadToFile(DownloadJob job, OutputStream os) throws AMSIOException;

    byte[] downloadToByteArray(DownloadJob job) throws AMSIOException;

    void stopDownloading();
}
