/*
 * Callback interface whose one method receives a ShutdownState value.
 */
package com.oracle.devicemanagement;

public interface ShutdownListener {
    void notifyDeviceShutdown(ShutdownState state);
}
