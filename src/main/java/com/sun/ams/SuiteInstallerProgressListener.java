package com.sun.ams;

/**
 * Receives installer progress callbacks. The state constants run in install order, from 0
 * (DOWNLOADING_DESCRIPTOR) to 5 (FINISHED). The value -1 means the percentage is unknown, so an
 * implementation must not treat it as a real progress figure.
 */
public interface SuiteInstallerProgressListener {

    /**
     * State of downloading suite descriptor (i.e. small jad).
     */
    static final int DOWNLOADING_DESCRIPTOR = 0;

    /**
     * State of downloading suite body (i.e. jar).
     */
    static final int DOWNLOADING_BODY = 1;

    /**
     * State of downloading suite data (i.e. big jad etc.)
     */
    static final int DOWNLOADING_DATA = 2;

    /**
     * State of verifying suite.
     */
    static final int VERIFYING = 3;

    /**
     * State of storing suite in the repository.
     */
    static final int STORING = 4;

    /**
     * Finished.
     */
    static final int FINISHED = 5;

    /**
     * Monitors installation progress in percents.
     *
     * @param state Any of state constants.
     * @param value Percents, -1 if undefined
     */
    void updateStatus(int state, int value);

    /**
     * Notifies from installer about exit code.
     *
     * @param exitCode InstallerErrorCodes (or 0 if no error)
     */
    void done(int exitCode);

}
