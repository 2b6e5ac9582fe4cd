/*
 * Implements "delete": one device file name is passed to the TransferManager's deleteFile, and the
 * outcome is written as an "<<delete,OK" or "<<delete,FAIL,..." line. The manager is obtained from
 * the ManagerProvider once, at construction.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * Implements delete device file command.
 */
public class DeleteFileCLI implements Command {
    private final TransferManager transferManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public DeleteFileCLI(ManagerProvider managerProvider) {
        transferManager = managerProvider.getTransferManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // params[0] is "delete", so exactly one file name must follow it.
        if (params.length != 2) {
            writer.line("<<delete,FAIL,invalid parameters");
            writer.line(getHelpMessage());
        } else {
            try {
                transferManager.deleteFile(params[1]);
                writer.line("<<delete,OK\r\n");
            } catch (IllegalArgumentException | TransferException e) {
                writer.line("<<delete,FAIL,"+ e.getMessage());
                writer.line(getHelpMessage());
            } catch (IOException e) {
                writer.line("<<delete,FAIL,connection is closed\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "delete";
    }

    @Override
    public String getHelpMessage() {
        return "<<delete,Usage: delete <deviceFileName>\r\n"+
               "<<delete,delete a device file\r\n";
    }
}
