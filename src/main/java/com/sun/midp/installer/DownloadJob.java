/*
 * Holds what a downloader needs for one transfer: the source URL, the stream that receives the
 * bytes, and the status and error codes to report. Each downloader chooses these codes per
 * resource when it creates the job.
 */
package com.sun.midp.installer;

import java.io.OutputStream;

/**
 * Base class for data download.
 *
 */
public abstract class DownloadJob {

    final Object downloadLock = new Object();

    String downloadUrl;

    OutputStream outputStream;

    int beginTransferStatusCode;

    int ongoingTransferStatusCode;
    
    int resourceNotFoundCode;

    boolean downloadCompleted;

    int bytesDownloaded;

    String targetFilename;

    DownloadJob(final String downloadUrl, int beginTransferStatusCode, int ongoingTransferStatusCode, int resourceNotFoundCode) {
        this.downloadUrl = downloadUrl;

        this.beginTransferStatusCode = beginTransferStatusCode;

        this.ongoingTransferStatusCode = ongoingTransferStatusCode;
        
        this.resourceNotFoundCode = resourceNotFoundCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Returns the URL unchanged; a subclass may override this to encode the URL before it is
     * opened.
     */
    String getSafeDownloadUrl() {
        return downloadUrl;
    }

    public void setTargetFilename(String filename) {
        targetFilename = filename;
    }

    public String getTargetFilename() {
        return targetFilename;
    }

    void setOutputStream(OutputStream output) {
        outputStream = output;
    }

    OutputStream getOutputStream() {
        return outputStream;
    }

    int getBeginTransferStatusCode() {
        return beginTransferStatusCode;
    }

    int getOngoingTransferStatusCode() {
        return ongoingTransferStatusCode;
    }
    
    int getResourceNotFoundCode() {
        return resourceNotFoundCode;
    }

    /**
     * No encoding slot by default; a subclass that captures the response charset overrides this.
     */
    String[] getEncoding() {
        return null;
    }
}
