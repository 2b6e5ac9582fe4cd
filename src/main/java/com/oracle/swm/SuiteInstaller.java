package com.oracle.swm;

import java.io.IOException;

/**
 * Installs a suite and reports the progress to the registered listeners.
 */
public abstract class SuiteInstaller {
    /** User name for the download, or null */
    protected String username;
    /** Password for the download */
    protected char[] password;
    /** Whether auto-start of the installed suite is disabled */
    protected boolean autostartDisabled;

    /**
     * Adds a listener for the installation progress.
     *
     * @param listener the listener to add
     */
    public abstract void addInstallationListener(SuiteInstallListener listener);

    /**
     * Removes a listener added before.
     *
     * @param listener the listener to remove
     */
    public abstract void removeInstallationListener(SuiteInstallListener listener);

    /**
     * Starts the installation.
     *
     * @return the tracker of the installation
     * @throws IOException on a communication failure
     */
    public abstract SuiteManagementTracker start() throws IOException;

    /**
     * Cancels the installation in progress.
     */
    public abstract void cancel();
}
