/*
 * Serves JAD and JAR content from byte arrays given at construction instead of from a network.
 * Each create method returns a job tagged with a begin-transfer status code, and the download
 * methods use that code to choose which array to hand back.
 */
package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.main.AMSIOException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>ResourceDownloader</code> used when install suite from the memory,
 * i.e. from JAD and JAR contents already held as byte arrays.
 */
class MemoryResourceDownloader implements ResourceDownloader {

    private byte[] jadData;
    private byte[] jarData;

    public MemoryResourceDownloader(byte[] jadData, byte[] jarData) {
        // A null array becomes an empty one, so the length checks below also cover null input.
        this.jadData = jadData == null ? new byte[0] : jadData;
        this.jarData = jarData == null ? new byte[0] : jarData;
    }

    @Override
    public DownloadJob createJadDownloadJob(String jadUrl)
        throws AMSIOException {
        return new MemoryDownloadJob(jadUrl, InstallListener.DOWNLOADING_JAD, InstallerErrorCodes.IO_NETWORK_ERROR);
    }

    @Override
    public DownloadJob createJarDownloadJob(String jarUrl)
        throws AMSIOException {
        // With no JAR bytes, the job fails at creation with INVALID_JAR_URL instead of later
        // yielding an empty download.
        if (jarData.length == 0) {
            throw AMSIOException.newException(InstallerErrorCodes.INVALID_JAR_URL, null, null);
        }

        return new MemoryDownloadJob(jarUrl, InstallListener.DOWNLOADING_JAR, InstallerErrorCodes.IO_NETWORK_ERROR);
    }

    @Override
    public byte[] downloadToByteArray(DownloadJob job) {
        // MemoryDownloadJob passes its status code base through as the begin-transfer code, so
        // DOWNLOADING_JAD selects the JAD bytes. Any unrecognised job gets an empty array.
        switch (job.getBeginTransferStatusCode()) {
            case InstallListener.DOWNLOADING_JAD: // JAD job
                return jadData;
            case InstallListener.DOWNLOADING_JAR: // JAR job
                return jarData;
            default:
                return new byte[0];
        }
    }

    @Override
    public int downloadToFile(DownloadJob job, OutputStream out)
        throws AMSIOException {
        byte[] data = downloadToByteArray(job);
        // An empty resource writes nothing to the stream and reports 0 bytes.
        if (data.length == 0) {
            return 0;
        }

        try {
            out.write(data);
            out.flush();
        } catch (IOException ioe) {
            throw AMSIOException.newFileIOException(null, ioe);
        }

        return data.length;
    }

    @Override
    public void stopDownloading() {
    }

    @Override
    public boolean providesJad() {
        // Returns false when the JAD array was null or empty.
        return jadData.length > 0;
    }
}
