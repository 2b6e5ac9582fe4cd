/*
 * Handles the "device-change" command: it parses a device index, looks it up in the CLI's
 * connected-device list and makes that device current through CLI.changeDevice. Every outcome is
 * written as one "<<device-change,OK|FAIL,..." line, and each failure returns before any change is
 * made.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CLI;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.vmagent.proxy.Proxy;

/**
 *
 * Change device command implementation.
 */
public class ChangeDeviceCommand implements Command {

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // params[0] is the command word itself, so exactly one argument, the index, is required.
        if (params.length != 2) {
            writer.line("<<device-change,FAIL,invalid parameters\r\n");
            return;
        }

        int deviceIndex;
        try {
            deviceIndex = Integer.parseInt(params[1]);
        } catch (NumberFormatException e) {
            writer.line("<<device-change,FAIL,incorrect device index\r\n");
            return;
        }

        Proxy d;

        try {
            // A negative or too-large index lands in the catch; for example, index 3 with two
            // connected devices reports "device not found".
            d = CLI.getConnectedDevices().get(deviceIndex);
        } catch (IndexOutOfBoundsException exc) {
            writer.line("<<device-change,FAIL,device not found\r\n");
            return;
        }

        // Selecting the device that is already current is reported as a failure rather than
        // treated as a no-op.
        if (d.equals(CLI.getCurrentDevice())) {
            writer.line("<<device-change,FAIL,the device is already current\r\n");
            return;
        }

        CLI.changeDevice(d);

        writer.line("<<device-change,OK,current device is changed\r\n");
    }

    @Override
    public String getCommandName() {
        return "device-change";
    }

    @Override
    public String getHelpMessage() {
      return  "<<device-change,usage: device-change <INDEX>\r\n"+
              "<<device-change,make the specified device current.\r\n";
    }

}
