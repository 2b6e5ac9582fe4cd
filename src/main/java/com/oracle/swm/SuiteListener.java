package com.oracle.swm;

/**
 * A listener for Suite state changes.
 * <p>
 * This interface can be implemented to receive notifications
 * about state changes of Suites in the system.
 */
public interface SuiteListener {

    /**
     * Update on Suite state.
     *
     * @param tracker tracker of the Suite affected by the state change
     * @param suiteState new state of the Suite
     */
    public void notifySuiteStateChanged(SuiteManagementTracker tracker,
                                        SuiteState suiteState);
    
    /**
     * Called when the connection delivering suite state changes is closed.
     */
    public void notifyConnectionClosed();
}
