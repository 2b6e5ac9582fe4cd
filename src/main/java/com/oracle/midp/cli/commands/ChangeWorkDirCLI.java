/*
 * Implements the "cd" command: one device directory name is passed to the TransferManager's
 * changeWorkDir, and the result is written as an OK or FAIL line. The TransferManager is taken
 * once from the ManagerProvider at construction and reused on every execute.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * Implements device working directory change command.
 */
public class ChangeWorkDirCLI implements Command {
    private final TransferManager transferManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public ChangeWorkDirCLI(ManagerProvider managerProvider) {
        transferManager = managerProvider.getTransferManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // params[0] is "cd", so exactly one directory argument is accepted; any other count prints
        // the FAIL line followed by the usage text.
        if (params.length != 2){
            writer.line("<<cd,FAIL,invalid parameters");
            writer.line(getHelpMessage());
        }
        else {
            try {
                transferManager.changeWorkDir(params[1]);
                writer.line("<<cd,OK\r\n");
            } catch (IllegalArgumentException | TransferException e) {
                writer.line("<<cd,FAIL,"+ e.getMessage());
                writer.line(getHelpMessage());
            } catch (IOException e) {
                writer.line("<<cd,FAIL,connection is closed\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "cd";
    }

    @Override
    public String getHelpMessage() {
        return "<<cd,Usage: cd <deviceDirectoryName>\r\n"+
               "<<cd,change device working directory\r\n";
    }
}
