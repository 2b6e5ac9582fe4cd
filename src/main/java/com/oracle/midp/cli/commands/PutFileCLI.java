/*
 * Handles the put console command, which copies a host file to the device. Exactly two arguments
 * are required, the host file name then the device file name, and they are passed in that order to
 * the transfer manager. The reply is OK or FAIL. Argument and transfer errors print the exception
 * message and usage text. An IOException is reported as a closed connection.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * A command that implements put command
 */
public class PutFileCLI implements Command {

    private final TransferManager transferManager;

    /**
     * Initializes ManagerProvider
     * @param mProvider the providers of the managers
     */
    public PutFileCLI(ManagerProvider mProvider) {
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
        // Three tokens means the command word plus both file names, e.g. "put a.txt b.txt"; a name
        // containing spaces becomes extra tokens and is rejected.
        if (3 == inputTokens.length) {
            try {
                // Argument order matters: inputTokens[1] is the host source and inputTokens[2] the
                // device destination, matching the usage text.
                transferManager.putFile(inputTokens[1], inputTokens[2]);
                output.line("<<put,OK\r\n");
            } catch (IllegalArgumentException e) {
                output.line("<<put,FAIL," + e.getMessage());
                output.line(getHelpMessage());
            } catch (TransferException e) {
                output.line("<<put,FAIL," + e.getMessage());
                output.line(getHelpMessage());
            } catch (IOException e) {
                output.line("<<put,FAIL,connection is closed\r\n");
            }
        } else {
            output.line("<<put,FAIL,invalid parameters");
            output.line(getHelpMessage());
        }

    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "put";
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {

        StringBuilder result = new StringBuilder();
        result.append("<<put,Usage: put <hostFileName> <deviceFileName>\r\n");
        result.append("<<put,store a host file on the device\r\n");
        return result.toString();
    }

}
