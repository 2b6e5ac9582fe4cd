/*
 * Two-value enum passed to ShutdownListener, telling shutdown from reboot.
 */
package com.oracle.devicemanagement;

public enum ShutdownState {
    SHUTDOWN,
    REBOOT
}
