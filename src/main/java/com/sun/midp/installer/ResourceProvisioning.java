/*
 * Fetches a suite's JAD and JAR for installation, choosing a downloader per URL. The JAD is parsed
 * into state.jadProps, and the JAR is written to a temporary file under the storage root. Callers
 * run downloadJad, then postJadDownload, then downloadJar, and afterwards read the JAR size and
 * name through the getters. deleteTemporaryFiles removes what was written. Failures are reported
 * to the OTA notification provider with a status message and then rethrown as InvalidJadException
 * or AMSIOException.
 */
package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.io.j2me.storage.FileInterface;
import com.sun.midp.log.LogChannels;
import com.sun.midp.log.Logging;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.InstallInfo;
import com.sun.midp.util.ResourceHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class ResourceProvisioning {
    
    private static final String DEFAULT_FILE_SCHEMA = "file://";
    
    /**
     * Set by downloadJar before the file is even opened, so a failed download still leaves a name
     * for deleteTemporaryFiles to clean up.
     */
    String jarFileName = null;
    /**
     * Only read here, treated as a list that ends at its first null entry.
     */
    String[] rmsDataFileNames = null;
    /**
     * Byte count returned by downloadToFile; stays 0 until a JAR download succeeds.
     */
    int jarSize;
    
    /**
     * Null until ensureDownloaderCreated runs, which is why stopDownloading checks it.
     */
    ResourceDownloader usedResourceDownloader;
    /**
     * When non-null, this downloader is used for every URL, whatever its scheme.
     */
    ResourceDownloader forcedResourceDownloader;
    
    InstallerState state;
    FileInterface fileManager;
    InstallInfo info;
    OTANotificationProviderInterface otaNotificationProvider;
    /**
     * When true, the host writes the JAR to the target filename, so downloadJar opens no local
     * stream.
     */
    boolean hostDownload;
    
    ResourceProvisioning(ResourceDownloader rd, InstallerState state, InstallInfo info,
            FileInterface fileManager, OTANotificationProviderInterface otaNotificationProvider, boolean hostDownload) {
        this.otaNotificationProvider = otaNotificationProvider;
        this.forcedResourceDownloader = rd;
        this.state = state;
        this.info = info;
        this.fileManager = fileManager;
        this.hostDownload = hostDownload;
    }
    
    /**
     * Requires a JAD URL in the state, then picks a downloader for it and stores the raw bytes and
     * charset in state for postJadDownload.
     */
    String downloadJad() throws InvalidJadException {
        if (!state.isJADPresent()) {
            throw new IllegalArgumentException("Must specify URL of .jad file");
        }

        String jadUrl = info.getJadUrl();

        ensureDownloaderCreated(jadUrl);

        try {
            DownloadJob job = usedResourceDownloader.createJadDownloadJob(jadUrl);

            // The info record keeps the job's safe URL, while the method returns getDownloadUrl.
            info.setJadUrl(job.getSafeDownloadUrl());

            state.jad = usedResourceDownloader.downloadToByteArray(job);

            String[] charset = job.getEncoding();
            // Only the first charset entry is kept; no charset leaves state.jadEncoding null.
            state.jadEncoding = charset == null ? null : charset[0];

            return job.getDownloadUrl();
        } catch (OutOfMemoryError oome) {
            // A failure while posting the notice is only logged, so the caller still gets the
            // TOO_MANY_PROPS exception below.
            try {
                postInstallMsgBackToProvider(
                        OTANotificationProviderInterface.INSUFFICIENT_MEM_MSG);
            } catch (Throwable t) {
                if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                    Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                        "Throwable during posting install message");
                }
            }
            throw new InvalidJadException(InstallerErrorCodes.TOO_MANY_PROPS);
        } catch (AMSIOException e) {
            throw new InvalidJadException(e);
        }
    }

    /**
     * May replace the current downloader as a side effect, because it runs the same selection as
     * the downloads.
     */
    public boolean providesJad(String url) {
        ensureDownloaderCreated(url);
        return usedResourceDownloader.providesJad();
    }

    private void ensureDownloaderCreated(String url) {
        if (forcedResourceDownloader != null) {
            usedResourceDownloader = forcedResourceDownloader;
        } else {
            boolean isFileScheme = url.startsWith(DEFAULT_FILE_SCHEMA);

            if (usedResourceDownloader == null
                    || isFileScheme
                    && !(usedResourceDownloader instanceof FileResourceDownloader)
                    || !isFileScheme
                    && !(usedResourceDownloader instanceof HttpResourceDownloader)) {

                int beginPreinstalled = -1;
                // With no preinstalled name defined, beginPreinstalled stays -1 and a normal file
                // or http downloader is built.
                if (null != ResourceHandler.PREINSTALLED_APP_NAME) {
                    beginPreinstalled = url.lastIndexOf(
                            ResourceHandler.PREINSTALLED_APP_NAME);
                }

                // The in-memory path is taken only for file URLs that contain the preinstalled
                // name.
                if (beginPreinstalled == -1 || !isFileScheme) {
                    usedResourceDownloader = isFileScheme
                            ? new FileResourceDownloader(state, info, fileManager,
                            otaNotificationProvider, url, hostDownload)
                            : new HttpResourceDownloader(state, info,
                            otaNotificationProvider, url, hostDownload);
                } else {
                    int beginPos = beginPreinstalled;
                    // The URL needs a '.' after that occurrence, or substring throws. Everything
                    // after the last '.' is dropped, and "jad" or "jar" is appended directly to the
                    // base, which keeps the '.'.
                    int endPos = url.lastIndexOf('.');
                    byte[] jad = null;
                    byte[] jar = null;

                    String fileBase = url.substring(beginPos, endPos + 1);

                    try {
                        try {
                            jad = ResourceHandler.getAmsResource(fileBase + "jad");
                        } catch (IOException ioe) {
                            // A missing jad is replaced by an empty one.
                            jad = new byte[0];
                        }
                        // If the JAR read fails, jar becomes empty while the already-read jad is
                        // kept.
                        jar = ResourceHandler.getAmsResource(fileBase + "jar");
                    } catch (IOException ioe) {
                        jar = new byte[0];
                    }

                    usedResourceDownloader = new MemoryResourceDownloader(jad, jar);
                }
            }
        }
    }

    /**
     * Parses state.jad, so downloadJad must have succeeded first. Each failure clears state.jad,
     * posts a status message and throws InvalidJadException.
     */
    void postJadDownload() throws InvalidJadException {
        state.jadProps = new JadProperties();

        try {
            state.jadProps.load(new ByteArrayInputStream(state.jad), state.jadEncoding);
        } catch (OutOfMemoryError oome) {
            state.jad = null;
            try {
                postInstallMsgBackToProvider(
                        OTANotificationProviderInterface.INSUFFICIENT_MEM_MSG);
            } catch (Throwable t) {
                if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                    Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                        "Throwable during posting install message");
                }
            }
            throw new InvalidJadException(InstallerErrorCodes.TOO_MANY_PROPS);
        } catch (InvalidJadException ije) {
            state.jad = null;
            postInstallMsgBackToProvider(
                    OTANotificationProviderInterface.INVALID_JAD_MSG);

            throw new InvalidJadException(ije.getReason(), ije.getExtraData());
        } catch (UnsupportedEncodingException uee) {
            state.jad = null;
            postInstallMsgBackToProvider(
                    OTANotificationProviderInterface.INVALID_JAD_MSG);

            throw new InvalidJadException(InstallerErrorCodes.UNSUPPORTED_CHAR_ENCODING,
                    state.jadEncoding);
        } catch (IOException ioe) {
            state.jad = null;
            postInstallMsgBackToProvider(
                    OTANotificationProviderInterface.INVALID_JAD_MSG);

            throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING, ioe);
        }
    }

    /**
     * The temporary file is named from the storage root and suite ID. For example, root "R/" and
     * ID "7" give "R/7j.tmp".
     */
    String downloadJar() throws AMSIOException, InvalidJadException {
        jarFileName = state.storageRoot + info.getID() + "j.tmp";

        String jarUrl = info.getJarUrl();

        ensureDownloaderCreated(jarUrl);

        DownloadJob job = usedResourceDownloader.createJarDownloadJob(jarUrl);

        // In host mode the job carries the target filename, and os stays null.
        if (hostDownload) {
            job.setTargetFilename(jarFileName);
        }

        info.setJarUrl(job.getSafeDownloadUrl());

        OutputStream os;

        if (hostDownload) {
            os = null;
        } else {
            try {
                os  = fileManager.openWrite(jarFileName);
            } catch (IOException e) {
                throw AMSIOException.newFileIOException(null, e);
            }
        }

        try {
            jarSize = usedResourceDownloader.downloadToFile(job, os);
        } catch (AMSIOException e) {
            switch (e.getReason()) {
                case InstallerErrorCodes.JAR_SERVER_NOT_FOUND:
                case InstallerErrorCodes.JAR_NOT_FOUND:
                case InstallerErrorCodes.INVALID_JAR_TYPE:
                case InstallerErrorCodes.INVALID_JAR_URL:
                    postInstallMsgBackToProvider(
                            OTANotificationProviderInterface.INVALID_JAR_MSG);

                    break;
                default:
                    if (Logging.REPORT_LEVEL <= Logging.ERROR) {
                        Logging.report(Logging.ERROR,
                            LogChannels.LC_AMS, "Installer: " + e);
                    }
            }

            throw e;
        } finally {
            // Closes the local stream whether or not the download succeeded; close errors are
            // ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }

        return job.getDownloadUrl();
    }

    int getDownloadedJarSize() {
        return jarSize;
    }

    String getDownloadedJarFileName() {
        return jarFileName;
    }

    /**
     * Does nothing before any downloader has been chosen.
     */
    void stopDownloading() {
        if (usedResourceDownloader != null) {
            usedResourceDownloader.stopDownloading();
        }
    }

    /**
     * Clearing the fields after deleting makes a second call do nothing.
     */
    void deleteTemporaryFiles() {

        if (jarFileName != null) {
            deleteFile(jarFileName);
            jarFileName = null;
        }

        if (rmsDataFileNames != null) {
            for (int i = 0; i < rmsDataFileNames.length; i++) {
                if (rmsDataFileNames[i] == null) {
                    break;
                }
                deleteFile(rmsDataFileNames[i]);
            }
            rmsDataFileNames = null;
        }
    }

    /**
     * Records the message in state.otaInstallMessage before posting it with the proxy credentials
     * held in state.
     */
    void postInstallMsgBackToProvider(String otaResultMessage) {
        state.otaInstallMessage = otaResultMessage;
        otaNotificationProvider.postInstallMsgBackToProvider(
                state, info, otaResultMessage, state.proxyUsername,
                state.proxyPassword
                );
    }

    /**
     * Skips the file when there is no file manager or the file is absent. Delete failures are
     * logged, not thrown.
     */
    private void deleteFile(String filename) {
        if (fileManager != null && fileManager.exists(filename)) {
            try {
                fileManager.delete(filename);
            } catch (Exception e) {
                if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                    Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                            "delete file threw an Exception");
                }
            }
        }
    }
    
}
