package com.sun.midp.installer;

/**
 * Interface that listeners of the status of the download of
 * MIDlet suite should implement.
 *
 */
public interface InstallListener {
    /** Notification of downloading JAD. */
    static final int DOWNLOADING_JAD = 1;

    /** Notification of 1K downloaded from the JAD. */
    static final int DOWNLOADED_1K_OF_JAD = 2;

    /** Notification of downloading JAR. */
    static final int DOWNLOADING_JAR = 3;

    /** Notification of 1K downloaded from the JAR. */
    static final int DOWNLOADED_1K_OF_JAR = 4;

    /** Notification of verifying the MIDlet suite. */
    static final int VERIFYING_SUITE = 5;

    /** Notification of downloading RMS data. */
    static final int DOWNLOADING_RMS_DATA = 6;

    /** Notification of 1K downloaded from the RMS data. */
    static final int DOWNLOADED_1K_OF_RMS_DATA = 7;

    /** Notification of generating app image. */
    static final int GENERATING_APP_IMAGE = 8;

    /** Notification of verifying suite classes. */
    static final int VERIFYING_SUITE_CLASSES = 9;

    /** Notification of storing the suite. */
    static final int STORING_SUITE = 10;

    /** Notification of finishing the download of the suite. */
    static final int FINISHED = 11;

    /**
     * Notifies listeners of the status of the download.
     *
     * @param status one constant for one of the status above
     * @param installState current state of the installer
     */
    void updateStatus(int status, InstallState installState);
}
