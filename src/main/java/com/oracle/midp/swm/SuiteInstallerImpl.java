/*
 * Installs a suite on the device from either raw JAR bytes or a URL by sending one InstallCommand
 * through the router, with this object registered as the listener for the replies. start builds
 * the command, creates a tracker keyed by the URL or by a hash of the JAR data, and reports
 * INSTALLING to the suite manager. commandReceived then turns progress and final replies into
 * listener callbacks and suite state changes. Listeners live in a copy-on-write set, so they can
 * be added or removed while a notification loop is running.
 */
package com.oracle.midp.swm;

import com.oracle.midp.proxy.InstallCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ProxyCommandListener;
import com.oracle.midp.proxy.ProxyUtils;
import com.oracle.swm.InstallErrorCodes;
import com.oracle.swm.SuiteInstallListener;
import com.oracle.swm.SuiteInstallStage;
import com.oracle.swm.SuiteInstaller;
import com.oracle.swm.SuiteManagementTracker;
import com.oracle.swm.SuiteState;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public class SuiteInstallerImpl extends SuiteInstaller implements ProxyCommandListener {

	private static final Logger LOGGER = Logger.getLogger(SuiteInstallerImpl.class);

	private ProxyCommandRouter router;
	private SuiteManagerImpl suiteManager;
	private SuiteManagementTracker tracker;

	private String url;
	private byte[] jarData;
	private boolean downloadOnHost;

	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private Set<SuiteInstallListener> listeners = new CopyOnWriteArraySet<>();

	/**
	 * JAR-data installs leave url null, and start relies on that to pick the data path.
	 */
	SuiteInstallerImpl(ProxyCommandRouter router, SuiteManagerImpl suiteManager, byte[] data) {
		this.router = router;
		this.suiteManager = suiteManager;
		jarData = data;
	}

	SuiteInstallerImpl(ProxyCommandRouter router, SuiteManagerImpl suiteManager, String url, boolean downloadOnHost) {
		this.router = router;
		this.suiteManager = suiteManager;
		this.downloadOnHost = downloadOnHost;
		// Credentials embedded in the URL go into the inherited username and password and are
		// removed from the stored URL.
		String[] credentials = ProxyUtils.getCredentials(url);
		if (credentials != null) {
			username = credentials[0];
			password = credentials[1].toCharArray();
			url = ProxyUtils.removeCredentials(url);
		}
		this.url = url;
	}

	@Override
	public void addInstallationListener(SuiteInstallListener listener) {
		LOGGER.debug("SWM: SuiteInstallerImpl.addInstallationListener() was called");
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeInstallationListener(SuiteInstallListener listener) {
		LOGGER.debug("SWM: SuiteInstallerImpl.removeInstallationListener() was called");
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public SuiteManagementTracker start() throws IOException {
		InstallCommand cmd;
		// A non-null url selects a URL install, which the host or the device downloads depending
		// on downloadOnHost.
		if (url != null) {
			cmd = new InstallCommand(url, downloadOnHost);
			tracker = new SuiteManagementTracker(url);
		} else {
			// The hash of the JAR bytes identifies the install both in the command and in the
			// tracker.
			int sourceHash = ProxyUtils.getSourceHash(jarData);
			cmd = new InstallCommand(jarData, sourceHash);
			tracker = new SuiteManagementTracker(sourceHash);
		}
		// Credentials are attached only when a username is set, for example one taken from the
		// URL.
		if (username != null) {
			LOGGER.debug("SWM: SuiteInstallerImpl.start() install with credentials");
			cmd.username = this.username;
			cmd.password = this.password;
		}
		cmd.autostartDisabled = this.autostartDisabled;
		
		// If the command cannot be sent, listeners get stage DONE at 100 followed by
		// installationDone with OTHER_ERROR.
		if (!router.sendCommand(cmd, this)) {
			LOGGER.error("SWM: SuiteInstallerImpl.start() failed to send command: "+cmd);
			notifyInstallationDone(InstallErrorCodes.OTHER_ERROR, "Internal error");
		}
		LOGGER.debug("SWM: SuiteInstallerImpl.start() sent request and waiting for a reply, request was: "+cmd);
		suiteManager.notifySuiteStateChanged(tracker, SuiteState.INSTALLING);
		return tracker;
	}

	@Override
	public void cancel() {
		LOGGER.debug("SWM: SuiteInstallerImpl.cancel() was called");
	}

	/**
	 * Returns false for in-progress replies and true for the final OK or failure reply.
	 */
	@Override
	public boolean commandReceived(ProxyCommand cmd) {
		LOGGER.debug("SWM: SuiteInstallerImpl received the response: "+cmd);
		boolean done = true;
		byte status = cmd.status;
		// Every reply is read as an InstallCommand to reach its suite, stage and error fields.
		InstallCommand c = (InstallCommand) cmd;
		// The tracker learns its suite once a reply carries one.
		if (tracker != null && c.suite != null) {
			tracker.setSuite(c.suite);
		}
		if (status == ProxyCommand.STATUS_INPROGRESS) {
			// intermediate response; only progress responses are reported
			if (c.responseType == InstallCommand.RESPONSE_STAGE) {
				LOGGER.debug("SWM: SuiteInstallerImpl is notifying listeners about progress");
				// Stage numbers that SuiteInstallStage does not recognise are dropped by the int
				// overload.
				notifyUpdateStatus(c.stage, c.percentage);
			}
			done = false;
		} else if (status == ProxyCommand.STATUS_OK) {
			LOGGER.debug("SWM: SuiteInstallerImpl is notifying listeners about success installation");
			notifyInstallationDone(InstallErrorCodes.NO_ERROR, null);
			suiteManager.notifySuiteStateChanged(tracker, SuiteState.INSTALLED);
		} else {
			LOGGER.debug("SWM: SuiteInstallerImpl is notifying listeners about installation failure");
			// The device's installer error code is mapped to InstallErrorCodes and passed on with
			// the device's error details.
			notifyInstallationDone(InstallErrorCodes.valueOf(c.installerErrorCode), c.errorDetails); 
			suiteManager.notifySuiteStateChanged(tracker, SuiteState.INSTALLATION_FAILED);
		}
		LOGGER.debug("SWM: SuiteInstallerImpl has done the notification");
		return done;
	}

	@Override
	public void connectionClosed() {
		// Listeners are only told; no installationDone callback is sent for a closed connection.
		notifyConnectionClosed();
	}

	private void notifyConnectionClosed() {
		for (SuiteInstallListener l : listeners) {
			l.connectionClosed();
		}
	}

	private void notifyUpdateStatus(SuiteInstallStage stage, int percentage) {
		for 
       (SuiteInstallListener l : listeners) {
			l
        .updateStatus(tracker, stage, percentage);
		}
	}

	/**
	 * Unknown stage numbers make valueOf throw, and the update is then skipped without notifying
	 * anyone.
	 */
	private void notifyUpdateStatus(int stage, int percentage) {
		SuiteInstallStage s = null;
		try {
			s = SuiteInstallStage.valueOf(stage);
		} catch (IllegalArgumentException e) {
			return;
		}

		notifyUpdateStatus(s, percentage);
	}

	private void notifyInstallationDone(InstallErrorCodes errorCode, String errorDetails) {
		// Every completion, success or failure, first reports stage DONE at 100 percent, then
		// installationDone.
		notifyUpdateStatus(SuiteInstallStage.DONE, 100);
		for (SuiteInstallListener l : listeners) {
			l.installationDone(errorCode, errorDetails, tracker);
		}
	}
}
