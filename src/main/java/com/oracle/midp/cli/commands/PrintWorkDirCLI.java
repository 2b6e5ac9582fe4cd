/*
 * Handles the pwd console command. With no arguments it asks the transfer manager for the current
 * device working directory and prints an OK line, then the path on its own line. Extra arguments
 * give an invalid-parameters error with usage text. A TransferException prints its message plus
 * usage, and an IOException is reported as a closed connection.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;

import java.io.IOException;

/**
 * A command that implements print work dir command
 */
public class PrintWorkDirCLI implements Command {

    private final TransferManager transferManager;

    /**
     * Initializes ManagerProvider
     * @param mProvider the providers of the managers
     */
    public PrintWorkDirCLI(ManagerProvider mProvider) {
        this.transferManager = mProvider.getTransferManager();
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[], com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens, OutputWriter output) {
        // Only the command word itself is accepted, so "pwd /x" is rejected before the transfer
        // manager is contacted.
        if(1 == inputTokens.length){

            try {
                String path = transferManager.printWorkDirCommand();
                // OK and the path go out as two separate lines, and the path line carries the
                // trailing line break that ends the reply.
                output.line("<<pwd,OK");
                output.line(path + "\r\n");

            } catch (TransferException e) {
                output.line("<<pwd,FAIL," + e.getMessage());
                output.line(getHelpMessage());
            } catch (IOException e) {
                output.line("<<pwd,FAIL,connection is closed\r\n");
            }
        }else{
            output.line("<<pwd,FAIL,invalid parameters");
            output.line(getHelpMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "pwd";
    }

    /* (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {

        StringBuilder result = new StringBuilder();
        result.append("<<pwd,Usage: pwd\r\n");
        result.append("<<pwd,print the current device working directory\r\n");
        return result.toString();
    }

}
