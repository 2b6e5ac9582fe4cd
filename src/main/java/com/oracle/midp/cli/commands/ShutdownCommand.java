/*
 * Handles the CLI shutdown command. With no option it asks the device manager to shut the device
 * down, with -r it asks it to reboot, and with -d it shuts down the proxy's connector instead of
 * touching the device. Each execute call writes one "<<shutdown," line: OK, FAIL on a false result
 * or bad arguments, or FAIL with the IOException message.
 */
package com.oracle.midp.cli.commands;

import com.oracle.devicemanagement.DeviceManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProviderFactory;
import com.oracle.vmagent.proxy.Proxy;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *  [shutdown]
 * 
 *  Shutdown device [-r - reboot device, -d - disconnect proxy from device]
 */
public class ShutdownCommand implements Command {
	
    private static final Logger LOGGER = Logger.getLogger(ShutdownCommand.class); 
    private final Proxy proxy;
    private final DeviceManager deviceManager;

	public ShutdownCommand(Proxy proxy) {
        this.proxy = proxy;
        // The device manager is resolved once here, so every execute call reuses the same manager
        // for this proxy.
        this.deviceManager = ManagerProviderFactory.getManagerProvider(proxy).getDeviceManager();
	}

	@Override
	public void execute(String cmd, String[] args, OutputWriter output) {
		boolean res = false;
		String command = null;
        try {
            // args[0] holds the command word itself, so a length of 1 means no option was given;
            // "shutdown -r" arrives as two elements and reaches the switch.
            if (args.length == 1) {
                command = "shutdown";
                res = deviceManager.shutdown();
            } else if (args.length == 2) {
                switch (args[1]) {
                    case "-r":
                        command = "reboot";
                        res = deviceManager.reboot();
                        break;
                    case "-d":
                        command = "disconnect";
                        // Disconnecting returns no boolean, so success is assumed unless the
                        // connector throws IOException, which the catch below reports.
                        proxy.getProxyConnector().shutdown();
                        res = true;
                        break;
                    default:
                        output.line("<<shutdown,FAIL,wrong parameters. see help.\r\n");
                        return;
                }
            } else {
                output.line("<<shutdown,FAIL,wrong parameters. see help.\r\n");
                return;
            }
            if (res) {
                output.line("<<shutdown,OK,device will " + command + "!\r\n");
            } else {
                output.line("<<shutdown,FAIL," + "can't " + command
                        + " device\r\n");
            }

        } catch (IOException e) {
            output.line("<<shutdown,FAIL," + e.getMessage() + "\r\n");
        }
	}

	@Override
	public String getCommandName() {
		return "shutdown";
	}

	@Override
	public String getHelpMessage() {
		return "<<shutdown,Usage: shutdown [-r|-d]\r\n" +
               "<<shutdown,shutdown device. If '-r' option specified device will be restarted, if '-d' the proxy " +
               "is disconnected from the device\r\n";

	}
}
