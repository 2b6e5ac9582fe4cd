package com.oracle.swm;

import com.oracle.configuration.SettingsManager;
import com.oracle.devicemanagement.DeviceManager;
import com.oracle.meep.security.KeyStoreManager;
import com.oracle.transfer.TransferManager;

/**
 * API allowing to manage subsystems of midp.
 */
public interface ManagerProvider {

    /**
     * Gets the task manager.
     *
     * @return the task manager
     */
    public TaskManager getTaskManager();

    /**
     * Gets the suite manager.
     *
     * @return the suite manager
     */
    public SuiteManager getSuiteManager();

    /**
     * Gets the i3test manager.
     *
     * @return the i3test manager
     */
    public I3TestManager getI3TestManager();

    /**
     * Gets the settings manager.
     *
     * @return the settings manager
     */
    public SettingsManager getSettingsManager();

    /**
     * Gets the transfer manager.
     *
     * @return the transfer manager
     */
    public TransferManager getTransferManager();

    /**
     * Gets the key store manager.
     *
     * @return the key store manager
     */
    public KeyStoreManager getKeyStoreManager();

    /**
     * Gets the device manager.
     *
     * @return the device manager
     */
    public DeviceManager getDeviceManager();

    /**
     * Checks if connection is ready.
     *
     * @return true if connection is ready, false otherwise.
     */
    public boolean isConnectionReady();

    /**
     * Adds a connection status listener.
     *
     * @param l the connection status listener
     */
    public void addConnectionStatusListener(ConnectionStatusListener l);
}
