/*
 * Handles the net-reconnect console command. It asks the device manager for a network reconnect
 * and prints OK, with a note that the VM will reboot, when the call returns true, or FAIL when it
 * returns false. Any arguments are ignored, and an IOException is reported as a closed connection.
 */
package com.oracle.midp.cli.commands;

import com.oracle.devicemanagement.DeviceManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

public class NetReconnectCommand implements Command {

    private DeviceManager deviceManager;

    public NetReconnectCommand(ManagerProvider mProvider) {
        this.deviceManager = mProvider.getDeviceManager();
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[], com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens, OutputWriter output) {

        try {
            if(deviceManager.networkReconnect()){
                output.line("<<net-reconnect,OK, VM will reboot. Device will reconnect to the network.\r\n");
            }else{
                output.line("<<net-reconnect,FAIL.\r\n");
            }
        } catch (IOException e) {
            output.line("<<net-reconnect,FAIL,connection is closed\r\n");
        }

    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "net-reconnect";
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        // Unlike the other commands' help text, this message has no "<<net-reconnect," prefix or
        // trailing line break, so it prints as bare text.
        result.append("reconnects the network and reboots Java");
        return result.toString();
    }
}
