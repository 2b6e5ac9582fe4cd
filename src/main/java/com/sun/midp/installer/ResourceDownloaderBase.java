package com.sun.midp.installer;

import com.oracle.midp.proxy.HostDownloadDispatcher;
import com.oracle.midp.proxy.HostDownloadStatusListener;
import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.InstallInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends each job either to the subclass's downloadResource or to the host dispatcher. It is also
 * the dispatcher's completion listener.
 */
abstract class ResourceDownloaderBase implements ResourceDownloader, HostDownloadStatusListener {

    /** Is host downloading enabled? */
    boolean hostDownload;

    /** Installer state. */
    InstallerState state;

    /** Installation info. */
    InstallInfo info;

    /** OTA Notification provider. */
    OTANotificationProviderInterface otaNotificationProvider;

    /**
     * state and info are not set here. Subclasses must assign them before transferData or
     * postInstallMsgBackToProvider run, because both dereference them.
     */
    public ResourceDownloaderBase(OTANotificationProviderInterface provider, boolean isHostDownload) {
        otaNotificationProvider = provider;
        hostDownload = isHostDownload;
    }

    /**
     * Downloads resource into buffer.
     * @param job descriptor
     * @return downloaded bytes
     */
    public byte[] downloadToByteArray(DownloadJob job) throws AMSIOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The stream is attached to the job so that downloadCompleted can write host-downloaded
        // bytes into this same buffer.
        job.setOutputStream(os);
        if (hostDownload) {
            downloadResourceOnHost(job);
        } else {
            downloadResource(job);
        }
        return os.toByteArray();
    }

    /**
     * Downloads resource into stream.
     * @param job descriptor
     * @param os stream
     * @return number of downloaded bytes
     */
    public int downloadToFile(DownloadJob job, OutputStream os) throws AMSIOException {
        job.setOutputStream(os);
        return hostDownload ? downloadResourceOnHost(job)
            : downloadResource(job);
    }

    /**
     * Cancel downloading.
     */
    public abstract void stopDownloading();

    /**
     * Writes the content of an InputStream to an OutputStream.
     * Sends state.beginTransferDataStatus to state.listener when the
     * transfer begins and state.transferStatus after every 1Kb and at
     * the end of the transfer.
     *
     * @param source stream to copy data from
     * @param dest stream to write data to
     * @param bufferSize size of the buffer in bytes used to hold data
     *     temporarily while copying
     *
     * @return number of bytes written
     *
     * @exception AMSIOException - if there is a problem reading or
     *                         writing data
     */
    int transferData(InputStream source, OutputStream dest, int bufferSize)
        throws AMSIOException {
        // bufferSize must be positive. With 0, read returns 0 every time and the loop never ends;
        // a negative size throws NegativeArraySizeException.
        byte[] buffer = new byte[bufferSize];
        int sizeDownloaded = 0;
        // A progress report is made once at least 1024 bytes have arrived since the last one, and
        // at end of stream. With reads of 600 then 500 bytes, the report comes on the second read
        // (600 + 500 = 1100 >= 1024), and nextRep becomes 1624.
        int nextRep = sizeDownloaded + 1024;
        int bytesRead;
        int readErrorCode = InstallerErrorCodes.OTHER_ERROR;

        if (state.listener != null) {
            state.listener.updateStatus(state.beginTransferDataStatus, state);
        }

        try {
            try {

                do {
                    // Reset before every read, so a failed read reports the subclass's code and
                    // not the 102 left over from the previous write.
                    readErrorCode = getErrorCodeForFailedInput();

                    bytesRead = source.read(buffer);

                    // The stop flag is only checked when a listener is set, and only at report
                    // points. Without a listener, a stop surfaces only if the stream itself fails.
                    if (state.listener != null) {

                        if ((bytesRead == -1) ||
                                (sizeDownloaded + bytesRead >= nextRep)) {
                            /*
                             * Check if the user has cancelled the download
                             * via Cancel button in the progress dialog.
                             */
                            synchronized (state) {
                                if (state.stopInstallation) {
                                    throw AMSIOException.newCancelledException(
                                            "stopped");
                                }

                                state.listener.updateStatus(state.transferStatus, state);

                                nextRep = sizeDownloaded + 1024;
                            }
                        }
                    }

                    if (bytesRead == -1) {
                        break;
                    }

                    /*
                     * A failure from here on is reported as a write error.
                     */
                    readErrorCode = InstallerErrorCodes.IO_FILE_ERROR;

                    dest.write(buffer, 0, bytesRead);

                    sizeDownloaded += bytesRead;

                } while (true);

            } catch (IOException ioe) {
                AMSIOException aioe;

                /* If this exception was cause by our stop() method */
                if (state.stopInstallation) {
                    aioe = AMSIOException.newCancelledException("stopped", ioe);
                } else {
                    aioe = AMSIOException.newException(readErrorCode, null, ioe);
                }

                throw aioe;
            }
        } catch (AMSIOException ex) {
            // Both cancellations and I/O failures post USER_CANCELLED_MSG to the provider before
            // the exception is rethrown.
            postInstallMsgBackToProvider(
                    OTANotificationProviderInterface.USER_CANCELLED_MSG);
            throw ex;
        }

        return sizeDownloaded;
    }

    /**
     * Return protocol-specific IOError code to be used if
     * input read fails.
     * @return error code
     */
    protected abstract int getErrorCodeForFailedInput();

    /**
     * Downloads the resource of the download job.
     * @param job job to be downloaded
     * @return number of downloaded bytes
     */
    abstract int downloadResource(DownloadJob job) throws AMSIOException;

    /**
     * Downloads a resource using host downloading facility.
     * @param job for downloading.
     * @return number of downloaded bytes
     */
    private int downloadResourceOnHost(DownloadJob job) throws AMSIOException {
        try {
            // The dispatcher calls downloadCompleted on this object, which records the result and
            // wakes the wait below.
            HostDownloadDispatcher.getInstance().requestHostDownload(job, this);
        } catch (IllegalArgumentException e) {
            // A rejected job becomes error code 103; any other IOException becomes a network
            // error.
            throw AMSIOException.newException(InstallerErrorCodes.OTHER_ERROR, null, e);
        } catch (IOException e) {
            throw AMSIOException.newNetworkIOException(null, e);
        }

        // Wait for download finishing.
        synchronized (job.downloadLock)  {
            // The flag is checked under the lock before each wait. This covers a completion that
            // arrived before this thread got here, and spurious wakeups.
            do {
                if (job.downloadCompleted) {
                    break;
                }
                try {
                    job.downloadLock.wait();
                } catch (InterruptedException ex) {
                    throw AMSIOException.newException(InstallerErrorCodes.OTHER_ERROR, null, ex);
                }
            } while (true);
        }

        // Zero bytes covers both an empty resource and a failed write in downloadCompleted. Both
        // are reported as resource-not-found for the job's URL.
        if (job.bytesDownloaded == 0) {
            // If resource has zero size, the file hasn't been loaded properly!
            throw AMSIOException.newException(job.getResourceNotFoundCode(),
                    job.downloadUrl, null);
        }

        return job.bytesDownloaded;
    }

    // HostDownloadStatusListener implementation
    @Override
    public void downloadCompleted(
            DownloadJob job, byte[] downloadedBytes, int downloadedNum) {
        // Null bytes means the host kept the data and sent only a count. downloadJar relies on
        // this in host mode, where the job's stream is null.
        if (downloadedBytes != null) {
            OutputStream os = job.getOutputStream();
            try {
                os.write(downloadedBytes);
                job.bytesDownloaded = downloadedBytes.length;
            } catch (IOException e) {
                // If failed to write in the stream its size is zero.
                job.bytesDownloaded = 0;
            }
        } else {
            job.bytesDownloaded = downloadedNum;
        }
        job.downloadCompleted = true;
        synchronized (job.downloadLock)  {
            job.downloadLock.notifyAll();
        }
    }

    /**
     * Post installation result code and message back to the OTA notification provider.
     * @param otaResultMessage the install message to be posted back to the install notify url
     */
    void postInstallMsgBackToProvider(String otaResultMessage) {
        // Recorded in state before posting, so state reflects the latest result even if posting
        // throws.
        state.otaInstallMessage = otaResultMessage;
        otaNotificationProvider.postInstallMsgBackToProvider(
                state, info, otaResultMessage, state.proxyUsername,
                state.proxyPassword
                );
    }
}
