/*
 * Implements "dumpheap": it asks the DeviceManager to dump the device's Java heap, optionally
 * forcing a full GC first. The boolean returned by dumpHeap selects the OK or FAIL line, and an
 * IOException is reported as a closed connection.
 */
package com.oracle.midp.cli.commands;

import com.oracle.devicemanagement.DeviceManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

/**
 *
 * Implement heap dump command logic.
 */
public class DumpHeapCommand implements Command {
    private final DeviceManager deviceManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public DumpHeapCommand(ManagerProvider managerProvider) {
        deviceManager = managerProvider.getDeviceManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        try {
            boolean doGc = false;
            // With no argument doGc stays false, and a lone "-gc" turns it on; any other argument,
            // or more than one, falls to the next branch and fails before the device is contacted.
            if (params.length == 2 && params[1].equals("-gc")) {
                doGc = true;
            } else if (params.length > 1) {
                writer.line("<<dumpheap,FAIL,wrong parameters. see help.\r\n");
                return;
            }
            // A false result gives a bare FAIL with no reason.
            if (deviceManager.dumpHeap(doGc)) {
                writer.line("<<dumpheap,OK\r\n");
            } else {
                writer.line("<<dumpheap,FAIL\r\n");
            }
        } catch (IOException e) {
            writer.line("<<dumpheap,FAIL,connection is closed\r\n");
        }
    }

    @Override
    public String getCommandName() {
        return "dumpheap";
    }

    @Override
    public String getHelpMessage() {
        return "<<dumpheap,Usage: dumpheap [-gc]\r\n"+
               "<<dumpheap,dumps Java heap of the connected device\r\n" +
               "<<dumpheap,-gc forces full GC on the device prior the dump\r\n";
    }
}
