/*
 * Implements "rmdir": one device directory name is passed to the TransferManager's deleteDir, and
 * the outcome is written as an "<<rmdir,OK" or "<<rmdir,FAIL,..." line. The manager comes from the
 * ManagerProvider at construction and is shared by every execute.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * Implements delete empty directory command.
 *
 */
public class DeleteDirCLI implements Command {

    private final TransferManager transferManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public DeleteDirCLI(ManagerProvider managerProvider) {
        transferManager = managerProvider.getTransferManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // params[0] is the command word, so exactly one directory name must follow it.
        if (params.length != 2) {
            writer.line("<<rmdir,FAIL,invalid parameters");
            writer.line(getHelpMessage());
        } else {
            try {
                transferManager.deleteDir(params[1]);
                writer.line("<<rmdir,OK\r\n");
            } catch (IllegalArgumentException | TransferException e) {
                writer.line("<<rmdir,FAIL,"+ e.getMessage());
                writer.line(getHelpMessage());
            } catch (IOException e) {
                writer.line("<<rmdir,FAIL,connection is closed\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "rmdir";
    }

    @Override
    public String getHelpMessage() {
        return "<<rmdir,Usage: rmdir <deviceDirectoryName>\r\n"+
               "<<rmdir,delete a device empty directory\r\n";
    }
}
