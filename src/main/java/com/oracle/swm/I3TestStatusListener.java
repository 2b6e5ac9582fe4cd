package com.oracle.swm;

/**
 * The class implementing the listener to check the i3test process state.
 */
public interface I3TestStatusListener {

    /**
     * The start failed status.
     */
    public static final int START_FAILED = 1;

    /**
     * The invalid parameter status.
     */
    public static final int INVALID_PARAM = 2;

    /**
     * The running status.
     */
    public static final int RUNNING = 3;

    /**
     * The complete status.
     */
    public static final int COMPLETED = 4;

    /**
     * The method is called to pass a status update for the process.
     *
     * @param status the updated status
     */
    void notifyStatusChanged(int status);

    /**
     * The method is notified when connection is closed.
     */
    void notifyConnectionClosed();
}
