package com.sun.midp.installer;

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
                case 0: // downloading JAD
                    downloadedJadRatio = 0.0;
                    if (expectedSize > 0) {
                        downloadedJadRatio = 1.0/expectedSize;
                    } else {
                        downloadedJadRatio = 1;
                    }
                    break;
                case 1: // downloading JAR
                    downloadedJadRatio = 1;
                    downloadedJarRatio = 0.0;
                    if (expectedSize > 0) {
                        downloadedJarRatio = 1.0/expectedSize;
                    } else {
                        downloadedJarRatio = 1;
                    }
                    break;
                case 2: // downloading RMS datafile
                    downloadedJadRatio = 1;
                    downloadedJarRatio = 1;
                    downloadedRmsRatio = 0.0;
                    if (expectedSize > 0) {
                        downloadedRmsRatio = 1.0/expectedSize;
                    } else {
                        downloadedRmsRatio = 1;
                    }
                    break;
                case 3:
                case 4:
                case 5:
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
                    case 2: // JAD download status
                        downloadedJadRatio += 1.0/expectedSize;
                        if (downloadedJadRatio > 1)
                            downloadedJadRatio = 1;
                    break;
                    case 4: // JAR download status
                        downloadedJarRatio += 1.0/expectedSize;
                        if (downloadedJarRatio > 1)
                            downloadedJarRatio = 1;
                        break;
                    case 7: // RMS download status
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
        int retVal = 0;

        // Pairs of values share a stage: 1/2 JAD, 3/4 JAR, 6/7 RMS datafile, 5/9 stage 3, 8/10
        // stage 4, 11 stage 5.
        switch (value) {
            case 6:
            case 7:
                retVal = 2;
                break;
            case 1:
            case 2:
                retVal = 0;
                break;
            case 3:
            case 4:
                retVal = 1;
                break;
            case 5:
            case 9:
                retVal = 3;
                break;
            case 8:
            case 10:
                retVal = 4;
                break;
            case 11:
                retVal = 5;
                break;
        }
        return retVal;
    }
}
