/*
 * Implements "get": copies a device file to a host file by passing both names to the
 * TransferManager's getFile, then writes an OK or FAIL line. The manager is taken from the
 * ManagerProvider at construction.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * Implements get device file command.
 */
public class GetFileCLI implements Command {
    private final TransferManager transferManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public GetFileCLI(ManagerProvider managerProvider) {
        transferManager = managerProvider.getTransferManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // The three entries are the command word, the device file name and the host file name, in
        // that order.
        if (params.length != 3){
            writer.line("<<get,FAIL,invalid parameters");
            writer.line(getHelpMessage());
        }
        else {
            try {
                transferManager.getFile(params[1], params[2]);
                writer.line("<<get,OK\r\n");
            } catch (IllegalArgumentException | TransferException e) {
                writer.line("<<get,FAIL," + e.getMessage());
                writer.line(getHelpMessage());
            } catch (IOException e) {
                writer.line("<<get,FAIL,connection is closed\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "get";
    }

    @Override
    public String getHelpMessage() {
        return "<<get,Usage: get <deviceFileName> <hostFileName>\r\n"+
               "<<get,copy file from the device to the host\r\n";
    }
}
