package com.sun.midp.installer;

import com.sun.ams.SuiteInstallerProgressListener;

/**
 * Keeps track of installation status to pass it to the observers.
 *
 */
public class InstallationStatus {
    /** The weight of JAD file 'downloading' in overall progress. */
    private static final int JAD_PERCENTAGE = 5;

    /** The weight of RMS datafile 'downloading' in overall progress. */
    private static final int RMS_PERCENTAGE = 0;
    
    /** The weight of JAR file 'downloading' in overall progress. */
    private static final int JAR_PERCENTAGE = 95;

    /** Current processing stage */
    private int stage = -1;
    
    /** The part of JAD file already downloaded to the device. */
    private double downloadedJadRatio = 0.0;
    
    /** The part of JAR file already downloaded to the device. */
    private double downloadedJarRatio = 0.0;
    
    /** The part of RMS datafile already downloaded to the device. */
    private double downloadedRmsRatio = 0.0;

    /**
     * Creates an instance keeping initial state of download.
     */
    public InstallationStatus () {
    }

    /**
     * Creates an instance keeping given state of download.
     * <p>
     * <b>Warning:</b> This method is intended for Application Manager only,
     * as it uses some implementation-related stuff.
     *
     * @param stage current installation stage
     * @param downloadedJadRatio downloading progress for JAD file (0.0 to 1.0)
     * @param downloadedJarRatio downloading progress for JAR file (0.0 to 1.0)
     * @param downloadedRmsRatio downloading progress for RMS datafile (0.0 to 1.0)
     */
    public InstallationStatus(final int stage,
            final double downloadedJadRatio, final double downloadedJarRatio,
            final double downloadedRmsRatio) {

        this.stage = stage;
        this.downloadedJadRatio = downloadedJadRatio;
        this.downloadedJarRatio = downloadedJarRatio;
        this.downloadedRmsRatio = downloadedRmsRatio;
    }

    /**
     * Returns current installation stage.
     * @return installation stage (one of {@link com.sun.midp.installer
     *   .SuiteInstallerProgressListener} stage constants)
     */
    public int getStage() {
        return stage;
    }

    /**
     * Returns installation percentage. This percentage value is calculated
     * basing on how much of JAR file was already received by AMS and how
     * much is left to download.
     *
     * @return installation progress in percents
     */
    public int getPercentage() {
        // The weights add up to 100, so full JAD and JAR progress gives 100. RMS has weight 0 and
        // never moves the result. Example: JAD 1.0 and JAR 0.5 give 5 + 47.5 = 52.5, which the
        // cast truncates to 52.
        return (int)(downloadedJadRatio * JAD_PERCENTAGE +
                downloadedJarRatio * JAR_PERCENTAGE + 
                downloadedRmsRatio * RMS_PERCENTAGE);
    }

    /**
     * Get the part of JAD file already downloaded.
     *
     * @return downloading progress for JAD file (0.0 to 1.0)
     */
    public double getDownloadedJadRatio() {
        return downloadedJadRatio;
    }

    /**
     * Get the part of JAR file already downloaded.
     *
     * @return downloading progress for JAR file (0.0 to 1.0)
     */
    public double getDownloadedJarRatio() {
        return downloadedJarRatio;
    }

    /**
     * Get the part of RMS datafile already downloaded.
     *
     * @return downloading progress for RMS datafile (0.0 to 1.0)
     */
    public double getDownloadedRmsRatio() {
        return downloadedRmsRatio;
    }

    /**
     * Update installation status.
     * @param value notification type
     * @param state Suite Info used in Installation
     */
    public void updateStatus(final int value, final InstallState state) {
        // Values with no mapping resolve to stage 0, the JAD stage.
        int newStage = getSuiteInstallerProgressListenerStage(value);
        // change stage
        if (newStage != stage) {
            // Ratios are reset only when the stage changes. Repeated notifications for the same
            // stage keep what they have accumulated.
            stage = newStage;
            
            // calculate initial progress for JAD/JAR/RMS
            // stages 3, 4, 5 are after progress so all downloaded
            int expectedSize = (state != null ? 
                    state.getExpectedResourceSize() : 0);
            // Entering a stage marks every earlier file as complete. The current file starts at
            // one step, 1/expectedSize (size 40 gives 0.025). With no state or a size of 0 or
            // less, the file counts as already complete.
            switch (newStage) {
                case SuiteInstallerProgressListener.DOWNLOADING_DESCRIPTOR: // downloading JAD
                    downloadedJadRatio = 0.0;
                    if (expectedSize > 0) {
                        downloadedJadRatio = 1.0/expectedSize;
                    } else {
                        downloadedJadRatio = 1;
                    }
                    break;
                case SuiteInstallerProgressListener.DOWNLOADING_BODY: // downloading JAR
                    downloadedJadRatio = 1;
                    downloadedJarRatio = 0.0;
                    if (expectedSize > 0) {
                        downloadedJarRatio = 1.0/expectedSize;
                    } else {
                        downloadedJarRatio = 1;
                    }
                    break;
                case SuiteInstallerProgressListener.DOWNLOADING_DATA: // downloading RMS datafile
                    downloadedJadRatio = 1;
                    downloadedJarRatio = 1;
                    downloadedRmsRatio = 0.0;
                    if (expectedSize > 0) {
                        downloadedRmsRatio = 1.0/expectedSize;
                    } else {
                        downloadedRmsRatio = 1;
                    }
                    break;
                case SuiteInstallerProgressListener.VERIFYING:
                case SuiteInstallerProgressListener.STORING:
                case SuiteInstallerProgressListener.FINISHED:
                    downloadedJadRatio = 1;
                    downloadedJarRatio = 1;
                    downloadedRmsRatio = 1;
                    break;
            }
        }

        // Each progress notification (2, 4 or 7) adds one step of 1/expectedSize, capped at 1.
        // With a size of 10, ten notifications reach 1.0 and later ones change nothing.
        if (state != null) {
            int expectedSize = state.getExpectedResourceSize();
            // calculate actual progress for JAD/JAR
            if (expectedSize > 0) {
                switch (value) {
                    case InstallListener.DOWNLOADED_1K_OF_JAD: // JAD download status
                        downloadedJadRatio += 1.0/expectedSize;
                        if (downloadedJadRatio > 1)
                            downloadedJadRatio = 1;
                    break;
                    case InstallListener.DOWNLOADED_1K_OF_JAR: // JAR download status
                        downloadedJarRatio += 1.0/expectedSize;
                        if (downloadedJarRatio > 1)
                            downloadedJarRatio = 1;
                        break;
                    case InstallListener.DOWNLOADED_1K_OF_RMS_DATA: // RMS download status
                        downloadedRmsRatio += 1.0/expectedSize;
                        if (downloadedRmsRatio > 1)
                            downloadedRmsRatio = 1;
                        break;
                }
            }
        }

    }

    /**
     * Returns suite installer progress listener stage.
     * 
     * @param value download status
     * @return suite installer progress listener stage value.
     */
    private static int getSuiteInstallerProgressListenerStage(
        final int value) {
        // Any value not listed below, including negatives, maps to stage 0.
        int retVal = SuiteInstallerProgressListener.DOWNLOADING_DESCRIPTOR;

        // Pairs of values share a stage: 1/2 JAD, 3/4 JAR, 6/7 RMS datafile, 5/9 stage 3, 8/10
        // stage 4, 11 stage 5.
        switch (value) {
            case InstallListener.DOWNLOADING_RMS_DATA:
            case InstallListener.DOWNLOADED_1K_OF_RMS_DATA:
                retVal = SuiteInstallerProgressListener.DOWNLOADING_DATA;
                break;
            case InstallListener.DOWNLOADING_JAD:
            case InstallListener.DOWNLOADED_1K_OF_JAD:
                retVal = SuiteInstallerProgressListener.DOWNLOADING_DESCRIPTOR;
                break;
            case InstallListener.DOWNLOADING_JAR:
            case InstallListener.DOWNLOADED_1K_OF_JAR:
                retVal = SuiteInstallerProgressListener.DOWNLOADING_BODY;
                break;
            case InstallListener.VERIFYING_SUITE:
            case InstallListener.VERIFYING_SUITE_CLASSES:
                retVal = SuiteInstallerProgressListener.VERIFYING;
                break;
            case InstallListener.GENERATING_APP_IMAGE:
            case InstallListener.STORING_SUITE:
                retVal = SuiteInstallerProgressListener.STORING;
                break;
            case InstallListener.FINISHED:
                retVal = SuiteInstallerProgressListener.FINISHED;
                break;
        }
        return retVal;
    }
}
