/*
 * Handles the net-info console command by reading one string setting, "system.network.info",
 * through the settings manager and printing it, followed by an OK line. Arguments after the
 * command word are ignored. An IllegalArgumentException is reported as missing network
 * information, and an IOException as a closed connection, each as a single FAIL line.
 */
package com.oracle.midp.cli.commands;

import com.oracle.configuration.SettingsManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

/**
 * A command that implements net-info command
 */
public class NetInfoCommand implements Command {

    /**
     * Settings key whose string value is printed verbatim as the network report.
     */
    private static final String SYSTEM_NETWORK_INFO = "system.network.info";

    private final SettingsManager settings;

    public NetInfoCommand(ManagerProvider mprovider) {
        this.settings = mprovider.getSettingsManager();
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[], com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens, OutputWriter output) {
        try {
            StringBuilder result = new StringBuilder();
            // If this lookup throws, nothing has been printed yet, so the caller sees only the
            // FAIL line and never a partial report.
            String info = settings.getStringProperty(SYSTEM_NETWORK_INFO);
            result.append(info);
            output.line("<<net-info, " + result);
            output.line("<<net-info,OK,success getting info\r\n");
        } catch (IllegalArgumentException e) {
            output.line("<<net-info,FAIL, there is no information about network connections\r\n");
        } catch (IOException e) {
            output.line("<<net-info,FAIL,connection is closed\r\n");
        }
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "net-info";
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<net-info: ");
        result.append("show network information of the system\r\n");
        return result.toString();
    }
}
