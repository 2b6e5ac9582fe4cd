package com.sun.midp.installer;

/**
 * Contains information about which optional features the AMS is running with.
 */
public final class UsedComponents {
    /**
     * Plain flags with no initializers, so they are false and 0 until set.
     */
    public boolean enableMEEPSecurity;
    public boolean enableServicesFramework;
    public boolean enableDynamicComponents;
    public boolean enableDeviceInstaller;
    public int     romMapId;
}
