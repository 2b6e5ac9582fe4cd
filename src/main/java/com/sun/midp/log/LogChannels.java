package com.sun.midp.log;

/**
 * Names of the logging channels, e.g. the installer reports on channel 500.
 */
public class LogChannels {
    /** Default channel */
    public static final int LC_NONE = 0;
    /** Installer channel */
    public static final int LC_AMS = 500;
    /** Security channel */
    public static final int LC_SECURITY = 7000;

    /**
     * Get the name of the given channel, used as the log4j logger name under "VM.".
     */
    public static String getChannelName(int channelID) {
        switch (channelID) {
            case LC_AMS:
                return "AMS";
            case LC_SECURITY:
                return "SECURITY";
            case LC_NONE:
                return "NONE";
            default:
                // Unknown IDs still get a distinct name: 42 gives "CHANNEL42".
                return "CHANNEL" + channelID;
        }
    }
}
