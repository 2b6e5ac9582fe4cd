package com.sun.midp.installer;

import com.sun.midp.io.FileUrl;

/**
 * OTA data download job configured for 'file:' connection.
 * <p>
 * The safe download URL is the download URL with its path encoded
 * by {@link FileUrl#encodeFilePath(String)}.
 */
class FileDownloadJob extends DownloadJob {

    /**
     * Status codes are supplied by the downloader that creates the job.
     */
    FileDownloadJob(final String downloadUrl,
            int beginTransferStatusCode, int ongoingTransferStatusCode, int resourceNotFoundCode) {
        super(downloadUrl, beginTransferStatusCode, ongoingTransferStatusCode, resourceNotFoundCode);
    }

    @Override
    String getSafeDownloadUrl() {
        // The encoded URL is what FileResourceDownloader opens after it decodes the path again.
        return FileUrl.encodeFilePath(getDownloadUrl());
    }

}
