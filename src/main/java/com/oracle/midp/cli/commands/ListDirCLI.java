/*
 * Implements "ls": it asks the TransferManager for the entries of a device directory and writes
 * "<<ls,OK" followed by one name per line, all in a single write. The manager comes from the
 * ManagerProvider at construction.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * Implements listing of the content of the specified device directory.
 *
 */
public class ListDirCLI implements Command {
    private final TransferManager transferManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public ListDirCLI(ManagerProvider managerProvider) {
        transferManager = managerProvider.getTransferManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // Zero or one argument is accepted, unlike the other transfer commands here, which require
        // exactly one.
        if (params.length > 2) {
            writer.line("<<ls,FAIL,invalid parameters");
            writer.line(getHelpMessage());
        } else {
            try {
                String[] res = transferManager
                                    .listDirContents(params.length == 2 ? params[1] : "");
                String name;
                StringBuilder result = new StringBuilder();
                result.append("<<ls,OK\r\n");

                // Names are appended as they are, without the "<<ls," prefix, each ending in CRLF;
                // an empty result produces only the OK line.
                for(int i = 0; i < res.length; i++) {
                    name = res[i];
                    result.append(name).append("\r\n");
                }
                writer.line(result.toString());
            } catch (IllegalArgumentException | TransferException e) {
                writer.line("<<ls,FAIL,"+ e.getMessage());
                writer.line(getHelpMessage());
            } catch (IOException e) {
                writer.line("<<ls,FAIL,connection is closed\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "ls";
    }

    @Override
    public String getHelpMessage() {
        return "<<ls,Usage: ls <deviceDirectoryName>\r\n"+
               "<<ls,return a list of file names in a specified device directory\r\n";
    }
}
