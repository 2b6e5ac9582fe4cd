/*
 * Runs suite installations from one source object on a background thread, one at a time. start
 * builds an InstallAction (an Installer plus its tracker) on the caller's thread and appends it to
 * a queue; if the queue was empty, a new thread is started that runs the head action, removes it
 * and moves on until the queue is empty. While an action runs, its Installer reports progress to
 * InstallationProcessListener, which keeps per-state-ID status and tracker tables and forwards
 * stage or percentage changes to the registered SuiteInstallListeners. At the DONE stage it
 * resolves the error code and the installed suite before reporting completion. The listener list
 * is replaced rather than changed, so listeners can be added or removed while updates are being
 * delivered.
 */
package com.oracle.midp.swm;

import com.oracle.swm.InstallErrorCodes;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteInstallListener;
import com.oracle.swm.SuiteInstallStage;
import com.oracle.swm.SuiteInstaller;
import com.oracle.swm.SuiteManagementTracker;
import com.oracle.swm.SuiteStateFlag;
import com.oracle.swm.SuiteType;
import com.sun.midp.installer.InstallListener;
import com.sun.midp.installer.InstallState;
import com.sun.midp.installer.InstallationStatus;
import com.sun.midp.installer.Installer;
import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.midletsuite.ManagerFactoryInterface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Installs or updates suites from a given source.
 * Each call to 'start' queues an installation and returns the tracker for
 * that operation; queued installations run one after another on a separate
 * thread. 'cancel' stops the installation currently in progress.
 */
public class HostSuiteInstaller extends SuiteInstaller {
    // These 2 objects are for the installation process.
    private ManagerFactoryInterface managerFactory;
    /**
     * Used only after a successful install, to find the installed suite among applications and
     * libraries by id.
     */
    private SuiteManagerImpl suiteManager;

    /**
     * Every queued action installs from this same source, since each InstallAction reads it when
     * built.
     */
    private Object source;
    private boolean ignoreUpdateLock;
    private SuiteStateFlag suiteInitialState;

    /**
     * One queued installation; it is built on the caller's thread so its tracker exists before the
     * work starts, and it runs later on the install thread.
     */
    private class InstallAction {
        private Installer installer;
        private SuiteManagementTracker tracker;
        InstallationProcessListener listener;
        /**
         * Both tables are keyed by InstallState state ID, and the entries for an ID are removed
         * once its DONE stage is handled.
         */
        private Hashtable<Integer, InstallationStatus> installationStatuses =
                new Hashtable<Integer, InstallationStatus>();
        private Hashtable<Integer, SuiteManagementTracker> installationTrackers =
                new Hashtable<Integer, SuiteManagementTracker>();

        private class InstallationProcessListener
                implements InstallListener {

            @Override
            public void updateStatus(int errorCode, InstallState state) {
                SuiteManagementTracker tracker = getTracker(state);

                // A state ID seen for the first time gets a fresh InstallationStatus.
                InstallationStatus status =
                        installationStatuses.get(state.getStateID());

                if (status == null) {
                    status = new InstallationStatus();
                    installationStatuses.put(state.getStateID(), status);
                }

                // Stage and percentage are read before and after the update so listeners hear only
                // of real changes, not of every callback.
                int stage = status.getStage();
                int percentage = status.getPercentage();

                status.updateStatus(errorCode, state);

                int stageResult = status.getStage();
                int percentageResult = status.getPercentage();

                if(stage != stageResult || percentage != percentageResult) {
                    SuiteInstallStage installStage;

                    try {
                        installStage = SuiteInstallStage.valueOf(stageResult);
                    } catch (IllegalArgumentException ex) {
                        // A stage with no SuiteInstallStage value is dropped silently, which also
                        // skips the DONE handling for that callback.
                        return;
                    }

                    // Notifies all installation listeners about the progress
                    this.updateStatus(tracker, installStage, percentageResult);

                    if (installStage == SuiteInstallStage.DONE) {
                        InvalidJadException jadException = state.getLastException();
                        InstallErrorCodes errorState;

                        try {
                            // When there is no exception, reason 0 is passed; a reason with no
                            // InstallErrorCodes value becomes OTHER_ERROR.
                            errorState =
                                    InstallErrorCodes.valueOf(jadException == null ? 0 : jadException.getReason());
                        } catch (IllegalArgumentException ex) {
                            errorState = InstallErrorCodes.OTHER_ERROR;
                        }

                        if (InstallErrorCodes.NO_ERROR.equals(errorState)) {
                            // Searching for the installed suite
                            int id = state.getID();
                            // A failure in this lookup is only logged: completion is still
                            // reported, with no suite set on the tracker.
                            try {
                                List<Suite> lst = new ArrayList<Suite>(suiteManager.getSuites(SuiteType.APPLICATION));
                                lst.addAll(suiteManager.getSuites(SuiteType.LIBRARY));
                                for (Iterator<Suite> it = lst.iterator(); it.hasNext(); ) {
                                    Suite s = it.next();

                                    // The first suite whose suiteId equals the state's ID is
                                    // attached to the tracker.
                                    if (id == s.suiteId) {
                                        tracker.setSuite(s);

                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                HostSuiteInstaller.logException(ex);
                            }
                        }

                        // Clearing both entries lets a later installation with the same state ID
                        // start with a new status and tracker.
                        installationStatuses.remove(state.getStateID());
                        installationTrackers.remove(state.getStateID());

                        this.installationDone(errorState,
                                (jadException == null ? null : jadException.toString()),
                                tracker);

                    }



                }

            }

            public void updateStatus(SuiteManagementTracker tracker, SuiteInstallStage stage, int percentage) {
                // Each listener is called in its own try block, so a throwing listener neither
                // stops the others nor ends the install thread.
                for(SuiteInstallListener listener : listeners) {
                    try {
                        listener.updateStatus(tracker, stage, percentage);
                    } catch (Throwable ex) {
                        HostSuiteInstaller.logException(ex);
                    }
                }
            }
            public void installationDone(InstallErrorCodes errorCode, String message, SuiteManagementTracker tracker) {
                for(SuiteInstallListener listener : listeners) {
                    try {
                        listener.installationDone(errorCode, message, tracker);
                    } catch (Throwable ex) {
                        HostSuiteInstaller.logException(ex);
                    }
                }
            }
        }

        /**
         * Returns the tracker for this state ID, creating one from the state's download URL on
         * first use.
         */
        private SuiteManagementTracker getTracker(InstallState instate) {
            SuiteManagementTracker trcker = installationTrackers.get(instate.getStateID());

            if (trcker == null) {
                trcker = new SuiteManagementTracker(instate.getDownloadUrl());
                installationTrackers.put(instate.getStateID(), trcker);
            }

            return trcker;
        }

        public InstallAction(){
            listener = new InstallationProcessListener();
            installer = new Installer(source, managerFactory);
            // Registers the tracker under the installer's initial state ID, so progress callbacks
            // for that ID update the same tracker that start returns.
            tracker = getTracker(installer.getInstallState());
        }

        public SuiteManagementTracker getTracker() {
            return tracker;
        }

        public void stopInstalling() {
            installer.stopInstalling();
        }

        public Object run() {
            // Exceptions are logged and swallowed so the install thread goes on to the next queued
            // action.
            try {
                // Runs on the install thread, progress is reported through the listener
                installer.install(0, true, ignoreUpdateLock, true, null, listener);
            } catch (Exception e) {
                logException(e);
            }
            return null;
        }

    }
    private class InstallThread implements Runnable {
        public void run() {
            // The running action stays at the head of the queue until it finishes; nextAction then
            // removes it and peeks at the next one, and the loop ends when none is left.
            for (InstallAction action = currentAction(); action != null; action = nextAction()) {
                action.run();
            }
        } 
    }
    private volatile ArrayDeque<InstallAction> actions;
    private ArrayList<SuiteInstallListener> listeners;


    private static final Logger LOGGER = Logger.getLogger(SuiteInstallerImpl.class);
    /**
     * Creates an installer for the given source.
     * @param source the object representing the source of the suite
     * @param ignoreUpdateLock whether to ignore the update lock of the suite
     * @param suiteInitialState  suite initial state
     * @param suiteManager suite manager used to look up the installed suite
     * @param managerFactory factory passed to the installer
     */
    public HostSuiteInstaller(Object source, boolean ignoreUpdateLock,
                   SuiteStateFlag suiteInitialState, 
				   SuiteManagerImpl suiteManager,
                   ManagerFactoryInterface managerFactory) throws SecurityException {
        this.managerFactory = managerFactory;
        listeners = new ArrayList<SuiteInstallListener>();
        this.suiteManager = suiteManager;
        this.source = source;
        this.ignoreUpdateLock = ignoreUpdateLock;
        this.suiteInitialState = suiteInitialState;
        actions = new ArrayDeque<InstallAction>();
    }

    public void addInstallationListener(SuiteInstallListener listener) {
        // Copy the list so that a list being iterated in another thread
        // is never modified.
        ArrayList<SuiteInstallListener> newListeners = (ArrayList<SuiteInstallListener>) listeners.clone();
        newListeners.add(listener);
        listeners = newListeners;
    }

    public void removeInstallationListener(SuiteInstallListener listener) {
        ArrayList<SuiteInstallListener> newListeners = (ArrayList<SuiteInstallListener>) listeners.clone();
        newListeners.remove(listener);
        listeners = newListeners;
    }

    /**
     * Starts the installation/update of the suite. If another installation
     * is in progress, this one is queued after it.
     *
     * @return the tracker for the current update/install operation.
     */
    public SuiteManagementTracker start() {
        InstallAction action = new InstallAction();

        addAction(action);

        // Returned at once; the installation itself runs later on the install thread.
        return action.getTracker();
    }

    private synchronized void addAction(InstallAction action) {
        // An empty queue means no install thread is processing it, since the running action is
        // removed only when it finishes. The thread starts before the add, but its first
        // currentAction call needs this lock, so it sees the new action once this method returns.
        if (actions.size() == 0) {
            new Thread(new InstallThread()).start();
        }

        actions.add(action);
    }

    private synchronized InstallAction currentAction() {
        return actions.peek();
    }

    private synchronized InstallAction nextAction() {
        actions.poll();
        return currentAction();
    }

    /**
     * Stops the installation currently in progress.
     */
    public void cancel() {
        // The head of the queue is the running action; actions queued behind it are not touched
        // and still run afterwards.
        InstallAction action = currentAction();

        if (action != null) {
            action.stopInstalling();
        }
    }

    private static void logException(Throwable throwable) {
        LOGGER.error("Installation failed: ", throwable);
    }
	
}
