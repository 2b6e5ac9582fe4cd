package com.oracle.midp.util;

import com.oracle.midp.swm.ManagerFactory;
import com.oracle.swm.ConnectionStatusListener;
import com.oracle.swm.InstallErrorCodes;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteInstallListener;
import com.oracle.swm.SuiteInstallStage;
import com.oracle.swm.SuiteInstaller;
import com.oracle.swm.SuiteManagementTracker;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteStateFlag;
import com.oracle.swm.Task;
import com.oracle.swm.TaskListener;
import com.oracle.swm.TaskManager;
import com.oracle.swm.TaskStatus;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.util.Logger;

/**
 * This class implements midp auto testing process.
 */
public class AutoTester implements Runnable {
    /**
     * Flag to detect whether continue the test.
     * If it turns to false, the testing loop should be stopped.
     */
    private boolean running;

    /**
     * Flag to detect device connection.
     */
    private boolean deviceConnected;

    private ManagerFactory factory;

    /**
     * Each instance holds its own managers for one proxy and starts with both loop flags set, so
     * run() installs at least once.
     */
    private AutoTester(Proxy proxy) {
        factory = ManagerFactory.get(proxy);
        running = true;
        deviceConnected = true;
    }

    /**
     * Initialize midp auto testing.
     * This will get executed only if the module is in auto mode.
     */
    public static void initialize() {
        // do nothing if not in auto mode
        if (!ProxyStarter.getGlobalOptions().autotestMode) {
            return;
        }
        // add the listener and start testing when connection exists
        ProxyStarter.addProxyListener(new ProxyStatusListener() {

            @Override
            public void proxyStatusChanged(Proxy proxy, int newStatus, String detail) {
                switch (newStatus) {
                    // Only status 2 leads to testing; all other statuses are ignored.
                    case ProxyStatusListener.PROXY_CONNECTED:
                        ManagerFactory.get(proxy).addConnectionStatusListener(new ConnectionStatusListener() {
                            @Override
                            public void notifyStatusChanged(Proxy proxy, boolean isReady) {
                                if (isReady) {
                                    new Thread(new AutoTester(proxy)).start();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Loop: install the configured suite, start its first MIDlet, block until that task stops,
     * remove the suite, then repeat. It stops on install failure, on abnormal termination, on any
     * exception, or when the device connection closes.
     */
    @Override
    public void run() {
        // while connection exists
        while (running && deviceConnected) {
            // install suite
            AutoTesterInstallHelper helper = new AutoTesterInstallHelper();
            InstallErrorCodes erCode = helper.install(ProxyStarter.getGlobalOptions().autotestJadUrl, factory.getSuiteManager());
            Suite suite = helper.getSuite();

            // check install result
            if (erCode != InstallErrorCodes.NO_ERROR || suite == null) {
                // break the loop when install fails
                running = false;
                break;
            }

            // start suite
            final Object notifier = new Object();
            // Runs on a notifier thread. It wakes the loop on any status other than RUNNING or
            // STARTING for this suite, so a normal exit leads to the next iteration.
            final TaskListener statusListener = new TaskListener() {
                @Override
                public void notifyStatusUpdate(Task task, TaskStatus status) {
                    synchronized (notifier) {
                        if (task.getSuite().equals(suite) &&
                                    status != TaskStatus.RUNNING &&
                                    status != TaskStatus.STARTING) {
                            // when task exits, should wake up main testing loop
                            if (status == TaskStatus.EXITED_TERMINATED) {
                                // only when terminated abnormally, stop auto testing.
                                running = false;
                            }
                            notifier.notifyAll();
                        }
                    }
                }

                @Override
                public void notifyConnectionClosed() {
                    synchronized (notifier) {
                        deviceConnected = false;
                        notifier.notifyAll();
                    }
                }
            };

            TaskManager taskManager = factory.getTaskManager();
            // The listener is added before the task starts so an early exit is still seen; finally
            // always removes it, so listeners do not pile up across iterations.
            taskManager.addStatusListener(statusListener);
            try {
                // startTask and wait run under the same lock the listener needs to notify. This
                // means the wake-up cannot come before wait() starts waiting.
                synchronized (notifier) {
                    // Only the first MIDlet of the suite is started; an empty MIDlet iterator
                    // throws and ends testing through the catch below.
                    String theMainClass = suite.getMIDlets().next();
                    taskManager.startTask(suite, theMainClass);
                    notifier.wait();
                }
                if (!deviceConnected) {
                    Logger.error("Connection to device lost, exit");
                    return;
                }
                // remove suite after task ends
                factory.getSuiteManager().removeSuite(suite, true);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
                Logger.errorStackTrace(ex);
                running = false;
            } finally {
                taskManager.removeStatusListener(statusListener);
            }
        }
    }

    /**
     * This class helps to install suite to device synchronously.
     */
    private static class AutoTesterInstallHelper {
        private InstallErrorCodes erCode;
        private Suite suite;

        /**
         * Start installation.
         * 
         * @param jadUrl url to jad
         */
        public InstallErrorCodes install(String jadUrl, SuiteManager manager) {
            //set default error
            erCode = InstallErrorCodes.OTHER_ERROR;
            // If no installer is available, OTHER_ERROR is returned and no suite is stored.
            SuiteInstaller installer = manager.getSuiteInstaller(jadUrl, true, SuiteStateFlag.AVAILABLE, false);
            if (installer == null) {
                Logger.error("Couldn't get installer, abort installation.");
                return erCode;
            }
            try {
                // listen to installation
                final Object notifier = new Object();
                installer.addInstallationListener(new SuiteInstallListener() {

                    @Override
                    public void updateStatus(SuiteManagementTracker tracker, SuiteInstallStage stage,
                                int percentDone) {
                    }

                    @Override
                    public void installationDone(InstallErrorCodes installErrorCode, String message,
                                SuiteManagementTracker tracker) {
                        synchronized (notifier) {
                            erCode = installErrorCode;
                            if (erCode != InstallErrorCodes.NO_ERROR) {
                                Logger.error("Installation failed with error " + erCode.name() + ", " + message);
                            }
                            notifier.notifyAll();
                        }
                    }

                    @Override
                    public void connectionClosed() {
                        synchronized (notifier) {
                            erCode = InstallErrorCodes.OTHER_ERROR;
                            notifier.notifyAll();
                        }
                    }
                });
                // start install
                SuiteManagementTracker result;
                // start() and wait() are done under the notifier lock, so a completion callback
                // that fires during start() blocks until wait() releases the lock, and the signal
                // is not lost.
                synchronized (notifier) {
                    result = installer.start();
                    notifier.wait();
                }
                // The suite is updated only when the tracker supplies one; otherwise it stays null.
                if (result != null && result.getSuite() != null) {
                    suite = result.getSuite();
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
                Logger.errorStackTrace(ex);
            }
            return erCode;
        }

        public Suite getSuite() {
            return suite;
        }
    }
}
