/*
 * Handles the mkdir console command. It checks that exactly one argument follows the command word
 * and asks the transfer manager, obtained at construction, to create that directory on the device.
 * The outcome is reported in lines prefixed with "<<mkdir,". Argument and transfer failures echo
 * the exception message followed by the usage text. An IOException is reported as a closed
 * connection, without usage text.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * The mkdir command implementation
 */
public class MakeDirCLI implements Command {

    /**
     * Taken from the provider once in the constructor and reused by every execute call.
     */
    private final TransferManager transferManager;

    /**
     * Initializes ManagerProvider
     * @param mProvider the providers of the managers
     */
    public MakeDirCLI(ManagerProvider mProvider) {
        transferManager = mProvider.getTransferManager();
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[],
     *                                                   com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens,
                        OutputWriter output) {
        // inputTokens[0] is the command word, so a length of 2 means exactly one directory name;
        // "mkdir" alone or "mkdir a b" falls to the invalid-parameters branch.
        if (2 == inputTokens.length) {
            try {
                transferManager.makeDir(inputTokens[1]);
                output.line("<<mkdir,OK\r\n");
            } catch (IllegalArgumentException e) {
                output.line("<<mkdir,FAIL," + e.getMessage());
                output.line(getHelpMessage());
            } catch (TransferException e) {
                output.line("<<mkdir,FAIL," + e.getMessage());
                output.line(getHelpMessage());
            } catch (IOException e) {
                // An IOException is read as a lost connection, and the usage text is left out
                // because the arguments themselves were accepted.
                output.line("<<mkdir,FAIL,connection is closed\r\n");
            }
        } else {
            output.line("<<mkdir,FAIL,invalid parameters");
            output.line(getHelpMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "mkdir";
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<mkdir,Usage: mkdir <deviceDirectoryName>\r\n");
        result.append("<<mkdir,make a device directory\r\n");
        return result.toString();
    }

}
