/*
 * Reads a JAD or JAR from the local file system instead of a network. A job's safe URL is stripped
 * of its scheme and decoded back to a path. The file is then opened through the FileInterface and
 * copied into the job's output stream in 10240-byte chunks. The job factories supply the JAD or
 * JAR status codes and not-found error codes.
 */
package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.io.FileUrl;
import com.sun.midp.io.j2me.storage.FileInterface;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.InstallInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileResourceDownloader extends ResourceDownloaderBase {
    private static final int CHUNK_SIZE = 10240;
    private FileInterface file;
    private String url;

    FileResourceDownloader(InstallerState state, InstallInfo info, FileInterface file,
                           OTANotificationProviderInterface otaNotifier,
                           String url, boolean hostDownload) {
        super(otaNotifier, hostDownload);
        this.state = state;
        this.info = info;
        this.file = file;
        this.url = url;
    }

    @Override
    public void stopDownloading() {
        // do nothing
    }

    @Override
    public DownloadJob createJadDownloadJob(String url) {
        return new FileDownloadJob(url, InstallListener.DOWNLOADING_JAD, InstallListener.DOWNLOADED_1K_OF_JAD, InstallerErrorCodes.JAD_NOT_FOUND);
    }

    @Override
    public DownloadJob createJarDownloadJob(String url) {
        return new FileDownloadJob(url, InstallListener.DOWNLOADING_JAR, InstallListener.DOWNLOADED_1K_OF_JAR, InstallerErrorCodes.JAR_NOT_FOUND);
    }

    @Override
    int downloadResource(DownloadJob curDownload) throws AMSIOException {
        String url = curDownload.getSafeDownloadUrl();
        String filename = getUrlPath(url);
        filename = FileUrl.decodeFilePath(filename);
    
        // The size is unknown while reading, so it is set to Integer.MAX_VALUE first and replaced
        // by the byte count once the copy succeeds.
        state.expectedResourceSize = Integer.MAX_VALUE;
        OutputStream output = curDownload.getOutputStream();
    
        try (InputStream input = file.openRead(filename)) {
            int bytesRead = transferData(input, output, CHUNK_SIZE);
            state.expectedResourceSize = bytesRead;
            return bytesRead;
        } catch (IOException e) {
            throw AMSIOException.newFileIOException(null, e);
        }
    }

    @Override
    public boolean providesJad() {
        // The check ignores case, so a URL ending in .JAD also counts as a JAD.
        return url.toLowerCase().endsWith(".jad");
    }

    private static String getUrlPath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        int prot = url.indexOf("://");
        String path = url.substring((prot == -1) ? 0 : prot + 3);
        if (path == null || path.charAt(0) != '/' || path.indexOf(':') != 2) {
            return path;
        }
        return path.substring(1, path.length());
    }

    @Override
    protected int getErrorCodeForFailedInput() {
        return InstallerErrorCodes.IO_FILE_ERROR;
    }

}
