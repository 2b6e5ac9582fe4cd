/*
 * Handles the ams-remove console command, which removes one suite. The single argument, an index
 * or NAME|VENDOR as in the usage text, is resolved to a Suite through CliHelper.getSuite, and the
 * suite manager is asked to remove it. Each outcome maps to one reply line: removed, not found,
 * locked, not allowed (SecurityException) or connection closed. "Not found" covers both a null
 * lookup and a SuiteNotFoundException. Every outcome is also logged at debug level.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CliHelper;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteLockedException;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteNotFoundException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RemoveCommand implements Command {

    /**
     * Records each remove attempt and its outcome; every message in this class is logged at debug
     * level.
     */
    private final static Logger LOGGER =
        Logger.getLogger(RemoveCommand.class);

    private SuiteManager suiteManager;

    /**
     * Initializes ManagerProviders
     * @param mProvider the providers of the managers
     */
    public RemoveCommand(ManagerProvider mProvider) {
        this.suiteManager = mProvider.getSuiteManager();
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[],
     *                                                   com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens,
                        OutputWriter output) {
        // A wrong argument count prints only the FAIL line, without usage text.
        if ((2 != inputTokens.length)) {
            output.line("<<ams-remove,FAIL,invalid parameters\r\n");
        } else {
            try {
                LOGGER.debug("remove:" + inputTokens[1]);
                Suite desiredSuite =
                    CliHelper.getSuite(suiteManager, inputTokens[1]);
                if (null != desiredSuite) {
                    // Reached only when the lookup found a suite, so removeSuite is never given
                    // null here.
                    suiteManager.removeSuite(desiredSuite, false);
                    output.line("<<ams-remove,OK,removed\r\n");
                    LOGGER.debug("suite removed");
                } else {
                    output.line("<<ams-remove,FAIL,not found\r\n");
                    LOGGER.debug("suite not found");
                }
            } catch (SuiteNotFoundException e) {
                // A SuiteNotFoundException from either the lookup or the removal produces the same
                // reply as the null case above.
                output.line("<<ams-remove,FAIL,not found\r\n");
                LOGGER.debug("suite not found");
            } catch (SuiteLockedException e) {
                output.line("<<ams-remove,FAIL,locked\r\n");
                LOGGER.debug("cannot remove suite, suite locked");
            } catch (SecurityException e) {
                output.line("<<ams-remove,FAIL,not allowed\r\n");
                LOGGER.debug("cannot remove suite, not allowed");
            } catch (IOException e) {
                // After an IOException the removal may or may not have happened on the device,
                // which is why the log message calls the completion status unknown.
                output.line("<<ams-remove,FAIL,connection is closed\r\n");
                LOGGER.debug("ams-remove: the connection is dropped,"
                    + " the remove operation completion status is unknown");
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "ams-remove";
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<ams-remove,Usage: ");
        result.append("ams-remove <INDEX or NAME|VENDOR>\r\n");
        result.append("<<ams-remove,remove specific midlet\r\n");
        return result.toString();
    }

}
