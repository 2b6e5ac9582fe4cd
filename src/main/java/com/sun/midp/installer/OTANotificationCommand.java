package com.sun.midp.installer;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * Class to contain information needed to launch another task
 * for
 *  - perform OTA notification POST in non-blocking mode.
 *  For use with the MVM ProxyTask architecture.
 */
public class OTANotificationCommand extends ProxyCommand {

    /** URL to send OTA notification to. */
    public String url;

    /** ComponentID to use to track the OTA callback. */
    public int componentID;

    /** Message to send to OTA provider. */
    public String otaInstallMessage;

    /** Proxy Authorization username. */
    public String proxyUsername;

    /** Proxy Authorization user password. */
    public String proxyPassword;

    /**
     * Creates an empty command.
     */
    public OTANotificationCommand() {
    }

    /**
     * Create an instance of OTANotificationCommand initialized
     * with all argument values.
     *
     * @param url URL for the OTA notification POST
     * @param componentID component ID to use for the OTA callback
     * @param otaInstallMessage the OTA message text
     * @param proxyUsername Proxy Authorization username
     * @param proxyPassword Proxy Authorization user password
     *
     * @return the new command
     */
    public static OTANotificationCommand createPostInstallMsgBackToProviderCommand(
            String url, int componentID, String otaInstallMessage,
            String proxyUsername, String proxyPassword) {
        // Every field is filled from the arguments; none is checked or defaulted.
        OTANotificationCommand command = new OTANotificationCommand();
        command.url = url;
        command.componentID = componentID;
        command.otaInstallMessage = otaInstallMessage;
        command.proxyUsername = proxyUsername;
        command.proxyPassword = proxyPassword;
        return command;
    }

    /**
     * Creates a command without URL, component ID or message, carrying
     * only the proxy credentials.
     *
     * @param proxyUsername Proxy Authorization username
     * @param proxyPassword Proxy Authorization user password
     *
     * @return the new command
     */
    public static OTANotificationCommand createPostQueuedDeleteMsgsBackToProvider(
            String proxyUsername, String proxyPassword) {
        OTANotificationCommand command = new OTANotificationCommand();
        // The URL and message stay null and the component ID is -1, so only the proxy credentials
        // are carried.
        command.url = null;
        command.componentID = -1;
        command.otaInstallMessage = null;
        command.proxyUsername = proxyUsername;
        command.proxyPassword = proxyPassword;
        return command;
    }

    /**
     * Creates a copy of a OTANotificationCommand.
     *
     * @param command from which to copy values
     */
    public OTANotificationCommand(OTANotificationCommand command) {
        super(command);
    }
}
