package com.oracle.devicemanagement;

import java.io.IOException;

/**
 * Control of the device's power, network and diagnostics.
 */
public interface DeviceManager {

    /**
     * Shutdown the machine
     *
     * @return true successfully shutdown
     * @throws IOException if there is an I/O error
     */
    boolean shutdown() throws IOException;

    /**
     * Reboot the machine
     *
     * @return true successfully reboot
     * @throws IOException if there is an I/O error
     */
    boolean reboot() throws IOException;

    /**
     * Force to reconnect
     *
     * @return true if operation is successfully finished
     * @throws IOException if there is an I/O error
     */
    boolean networkReconnect() throws IOException;

    /**
     * Add listener to power state change event
     *
     * @param listener instance to call when state changed
     */
    void addShutdownListener(ShutdownListener listener);

    /**
     * Remove listener to power state change event
     *
     * @param listener instance to remove
     */
    void removeShutdownListener(ShutdownListener listener);

    /**
     * Request hotspot heapdump
     *
     * @param gc True, if collect garbage before dump, otherwise false
     * @throws IOException if there is an I/O error
     */
    boolean dumpHeap(boolean gc) throws IOException;
}
