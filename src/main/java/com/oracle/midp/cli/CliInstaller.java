package com.oracle.midp.cli;

import com.oracle.swm.InstallErrorCodes;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.SuiteInstallListener;
import com.oracle.swm.SuiteInstallStage;
import com.oracle.swm.SuiteInstaller;
import com.oracle.swm.SuiteManagementTracker;
import com.oracle.swm.SuiteStateFlag;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;

/**
 * Installs or updates a suite for the ams-install and ams-update commands and waits for the end
 * of the installation.
 */
public class CliInstaller {

    private ManagerProvider managerProvider;

    /** Result of the running installation; null while it runs. */
    private InstallErrorCodes result;
    private String reason;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public CliInstaller(ManagerProvider managerProvider) {
        this.managerProvider = managerProvider;
    }

    /**
     * Installs or updates a suite with the device's installer, downloading on the device.
     *
     * @see #installMidlet(String, OutputWriter, boolean, String, boolean, boolean)
     */
    public void installMidlet(String url, OutputWriter writer, boolean update,
            String credentials) {
        installMidlet(url, writer, update, credentials, false, false);
    }

    /**
     * Installs or updates a suite and writes the result.
     *
     * @param url JAD or JAR URL
     * @param writer where the result is written
     * @param update true for ams-update, false for ams-install
     * @param credentials "user[:password]" for the server, or null
     * @param hostDownload whether the host downloads the suite
     * @param unused not used: ams-install always passes false and no option sets it
     */
    public synchronized void installMidlet(String url, OutputWriter writer, boolean update,
            String credentials, boolean hostDownload, boolean unused) {
        // Every answer starts with this prefix, e.g. "<<ams-install,OK,Install success".
        String prefix = update ? "<<ams-update," : "<<ams-install,";
        int schemeEnd = url.indexOf("://");
        if (credentials != null && schemeEnd != -1) {
            url = url.substring(0, schemeEnd + 3) + credentials + "@"
                    + url.substring(schemeEnd + 3);
        }
        SuiteInstaller installer;
        try {
            installer = managerProvider.getSuiteManager().getSuiteInstaller(url,
                    update, SuiteStateFlag.AVAILABLE, hostDownload);
        } catch (IllegalArgumentException e) {
            // The text already ends with "\r\n", so line() adds no second line break.
            writer.line(prefix + "FAIL," + e.getMessage() + "\r\n");
            return;
        }
        if (installer == null) {
            writer.line(prefix + "FAIL,no installer\r\n");
            return;
        }
        SuiteInstallListener listener = new SuiteInstallListener() {
            @Override
            public void updateStatus(SuiteManagementTracker tracker, SuiteInstallStage stage,
                    int percentDone) {
                Logger.debug("Install " + stage + " " + percentDone + "%");
            }

            @Override
            public void installationDone(InstallErrorCodes errorCode, String message,
                    SuiteManagementTracker tracker) {
                done(errorCode, message);
            }

            @Override
            public void connectionClosed() {
                done(null, "connection is closed");
            }
        };
        // Both fields are reset before the listener is added, so a result left from an earlier run
        // is not read. The method is synchronized, so one installer instance runs one installation
        // at a time.
        result = null;
        reason = null;
        installer.addInstallationListener(listener);
        try {
            installer.start();
            // wait() releases the monitor so that done() can store the outcome. The loop repeats
            // on wake-ups that come before either field is set.
            while (result == null && reason == null) {
                wait();
            }
        } catch (IOException e) {
            // If start() itself fails, no listener call will come, so the reason is set here and
            // the wait is skipped.
            reason = "connection is closed";
        } catch (InterruptedException e) {
            reason = "interrupted";
        } finally {
            // The listener is removed on every exit, so a later callback cannot overwrite the
            // fields of the next installation.
            installer.removeInstallationListener(listener);
        }
        // Only NO_ERROR counts as success. Otherwise the answer is e.g.
        // "<<ams-install,FAIL,<code>,<message>", or "<<ams-install,FAIL,interrupted" when no code
        // came.
        if (result == InstallErrorCodes.NO_ERROR) {
            writer.line(prefix + "OK,Install success\r\n");
        } else {
            writer.line(prefix + "FAIL," + (result == null ? "" : result + ",") + reason
                    + "\r\n");
        }
    }

    /**
     * This locks the same instance as installMidlet, so notifyAll wakes the waiting wait() call.
     */
    private synchronized void done(InstallErrorCodes errorCode, String message) {
        result = errorCode;
        reason = message;
        notifyAll();
    }
}
