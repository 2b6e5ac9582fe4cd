/*
 * Handles the ams-run console command, which starts a MIDlet from an installed suite. It parses a
 * suite selector, an optional numeric MIDlet id (default 1) and an optional runOptions=N token. It
 * then resolves the suite and any existing task for that MIDlet through CliHelper, and starts a
 * new task only when none exists or the existing one exited normally. runMidlet looks up the
 * MIDlet's class name and asks the task manager to start it. The outcome is reported as started,
 * failed to start, already started or a parameter error.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CliHelper;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.Task;
import com.oracle.swm.TaskManager;
import com.oracle.swm.TaskStatus;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A command that implements run command
 */
public class RunCommand implements Command {

    private static final Logger LOGGER = Logger.getLogger(RunCommand.class);
    /**
     * Both managers come from the provider in the constructor: suiteManager resolves the suite,
     * and taskManager both finds an existing task and starts a new one.
     */
    private SuiteManager suiteManager;
    private TaskManager taskManager;

    /**
     * Initializes ManagerProviders
     * @param mProvider the managers provider
     */
    public RunCommand(ManagerProvider mProvider) {
        this.suiteManager = mProvider.getSuiteManager();
        this.taskManager = mProvider.getTaskManager();
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[],
     *                                                   com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens,
                        OutputWriter output) {
        // At least the suite selector must follow the command word; a bare "ams-run" is rejected
        // in the else branch without usage text.
        if (1 < inputTokens.length) {
            int paramOffset = 1;
            // Default MIDlet id used when no second argument is given.
            int midletId = 1;
            int runOptions = 0;
            // midletName is used only in log messages; with an id it becomes e.g. "3-2" for
            // "ams-run 3 2".
            String midletName = inputTokens[1];
            String runOptionsToken = null;
            if (2 < inputTokens.length) {
                try {
                    // A non-numeric id is reported as failed to start rather than as invalid
                    // parameters.
                    midletId = Integer.parseInt(inputTokens[2]);
                } catch (NumberFormatException e) {
                    output.line("<<ams-run,FAIL,failed to start\r\n");
                    return;
                }
                midletName += "-" + inputTokens[2];
            }
            if (3 < inputTokens.length) {
                // The fourth token must start with "runoptions" in any letter case and contain
                // '='; e.g. "RunOptions=4" passes and yields runOptions 4.
                if (!inputTokens[3].toLowerCase().startsWith("runoptions")
                        || inputTokens[3].indexOf('=') == -1) {
                    output.line("<<ams-run,FAIL,invalid parameters\r\n");
                    output.line(getHelpMessage());
                    return;
                }
                if (runOptionsToken != null) {
                    output.line("<<ams-run,FAIL,duplicate parameter\r\n");
                    return;
                }
                runOptionsToken = inputTokens[3];

                // Everything after the first '=' is parsed, so "runoptions=" with nothing after
                // it, or "runoptions=x", fails below as invalid parameters.
                String value = runOptionsToken.substring(
                        runOptionsToken.indexOf('=') + 1);
                try {
                    runOptions = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    output.line("<<ams-run,FAIL,invalid parameters\r\n");
                    output.line(getHelpMessage());
                    return;
                }
            }
            // Extra tokens are rejected only after tokens 2 and 3 are checked, so a bad id or
            // options token is reported instead of the extra-token error.
            if (4 < inputTokens.length) {
                output.line("<<ams-run,FAIL,invalid parameters\r\n");
                output.line(getHelpMessage());
                return;
            }
            try {
                // A null suite from this lookup is passed on, and runMidlet then returns false for
                // it.
                Suite desiredSuite =
                    CliHelper.getSuite(suiteManager, inputTokens[paramOffset]);
                Task desiredTask =
                    CliHelper.getTask(taskManager, desiredSuite, midletId);
                // A MIDlet with no task, or whose task ended with EXITED_REGULAR, may be started;
                // a task in any other status counts as already started.
                if ((null == desiredTask)
                        || (desiredTask.getStatus() == TaskStatus.EXITED_REGULAR)) {
                    if (runMidlet(desiredSuite, midletId, runOptions)) {
                        output.line("<<ams-run,OK,started\r\n");
                        LOGGER.debug("MIDlet:" + midletName + " started");
                    } else {
                        output.line("<<ams-run,FAIL,failed to start\r\n");
                        LOGGER.debug("MIDlet:" + midletName
                            + "failed to start");
                    }
                } else {
                    output.line("<<ams-run,FAIL,already started\r\n");
                    LOGGER.debug("MIDlet:" + midletName + "already started");
                }
            } catch (IOException e) {
                output.line("<<ams-run,FAIL,connection is closed\r\n");
                LOGGER.debug("ams-run: failed, connection is closed");
            }
        } else {
            output.line("<<ams-run,FAIL,invalid parameters\r\n");
            LOGGER.debug("failed to start:invalid parameters");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "ams-run";
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<ams-run,Usage:\r\n");
        result.append("<<ams-run,ams-run <INDEX or NAME|VENDOR> [MIDLET_ID]\r\n");
        result.append("<<ams-run,\trun MIDlet with index MIDLET_ID or default ");
        result.append("one if MIDLET_ID is omitted\r\n");
        return result.toString();
    }

    /**
     * Runs the midlet with the specified id
     *
     * @param desiredSuite
     *            the desired suite
     * @param midletId
     *            the midlet id
     * @param runOptions
     *            the run options passed to the task manager
     * @return true if the midlet started, false otherwise
     * @throws IOException
     *             if the connection is closed
     */
    private boolean runMidlet(Suite desiredSuite, int midletId,
                              int runOptions) throws IOException {
        // Without a suite, nothing is started and false is returned, which the caller reports as
        // failed to start.
        if (null != desiredSuite) {
            try {
                String className =
                    CliHelper.getClassName(desiredSuite, midletId);
                // A null class name is treated as a failed start without contacting the task
                // manager.
                if (null == className) {
                    return false;
                }
                Task startedTask =
                    taskManager.startTask(desiredSuite, className, runOptions);
                // A start counts as successful only if the task manager returns a non-null task.
                return null != startedTask;
            } catch (IllegalArgumentException e) {
                // handle wrong midlet name
                return false;
            }
        }
        return false;
    }
}
