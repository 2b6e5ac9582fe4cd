package com.oracle.swm;

/**
 * Provides a way to update the status of Suite installation.
 * <p>
 * Implement this interface to receive notifications
 * during installation of a Suite.
 */
public interface SuiteInstallListener {

    /**
     * Notify the status of the Suite installation process.
     *
     * @param installer suite installer
     * @param stage     installation stage
     * @param totalSize size of the resource being processed
     */
    public void updateStatus(SuiteManagementTracker installer,
                             SuiteInstallStage stage, int totalSize);

    /**
     * Notify this installer listener that the installation is done.
     *
     * @param errorCode error code showing the installation result
     * @param reason error details
     * @param installer suite installer
     */
    public void installationDone(InstallErrorCodes errorCode, String reason,
                                 SuiteManagementTracker installer);

    /**
     * Called when the connection carrying installation updates is closed.
     */
    public void connectionClosed();

}
