/*
 * Handles "device-list": writes one line per connected device with its position in
 * CLI.getConnectedDevices(), its connection name and a ",CURRENT" marker on the device equal to
 * CLI.getCurrentDevice(), then a summary with the count. The printed positions are the indexes
 * that device-change reads from the same list.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CLI;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.vmagent.proxy.Proxy;

/**
 * Shows list of all connected devices.
 */
public class DeviceListCommand implements Command {

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // Any argument after the command word is rejected.
        if (params.length != 1) {
            writer.line("<<device-list,FAIL,invalid parameters\r\n");
            return;
        }

        int index = 0;
        Proxy currentDevice = CLI.getCurrentDevice();

        for (Proxy d : CLI.getConnectedDevices()) {
            String name = d.getConnectionName();
            String current = "";

            // A null or empty name prints as "unknown", so every line keeps the same fields.
            if (name == null || name.isEmpty()) {
                name = "unknown";
            }

            if (d.equals(currentDevice)) {
                current = ",CURRENT";
            }

            writer.line("<<device-list," + index + "," + name + current);

            ++index;
        }

        // After the loop, index equals the number of devices listed; for example, two devices give
        // "2 devices are connected".
        writer.line("<<device-list,OK," + index + " devices are connected\r\n");
    }

    @Override
    public String getCommandName() {
        return "device-list";
    }

    @Override
    public String getHelpMessage() {
      return  "<<device-list,usage: device-list\r\n"+
              "<<device-list,list all connected devices.\r\n";
    }

}
