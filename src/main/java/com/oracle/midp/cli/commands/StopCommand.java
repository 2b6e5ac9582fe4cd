/*
 * Stops a running MIDlet task for the ams-stop CLI command and blocks until the device reports the
 * outcome. execute resolves the suite from args[1] and picks a task: the suite's first task, or
 * the task at the numeric index in args[2]. It then registers an inner listener, asks the task
 * manager to stop the task and waits on a shared lock. The listener writes the result line and
 * sets the shared stopped flag under that lock, which wakes the waiting thread; execute then
 * removes the listener.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CliHelper;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.Task;
import com.oracle.swm.TaskListener;
import com.oracle.swm.TaskManager;
import com.oracle.swm.TaskStatus;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *  ams-stop
 *  
 *  Stop midlet(s)
 *  Options:
 *  ams-stop <INDEX or NAME|VENDOR>
 *  ams-stop <INDEX or NAME|VENDOR> <MIDLET_ID>
 */
public class StopCommand implements Command {

    private static final Logger LOGGER = Logger.getLogger(StopCommand.class);
    private SuiteManager suiteManager;
    private TaskManager taskManager;
    /**
     * Monitor shared by execute and the inner listener; it guards stopped and carries the
     * wait/notify handshake between them.
     */
    private final Object lock = new Object();
    /**
     * Set by the listener once it has written a result line; execute resets it to false at the
     * start of each call and waits until it turns true.
     */
    private boolean stopped;

    public StopCommand(ManagerProvider managerProvider) {
        this.suiteManager = managerProvider.getSuiteManager();
        this.taskManager = managerProvider.getTaskManager();
    }

    @Override
    public void execute(String cmd, String[] args, OutputWriter output) {
        if (2 != args.length && 3 != args.length) {
            output.line("<<ams-stop,FAIL,invalid parameters\r\n");
            LOGGER.debug("ams-stop: invalid parameters");
            return;
        }
        stopped = false;
        Suite suite = null;
        Task task = null;
        String id = null;
        try {
            // Get suite
            suite = CliHelper.getSuite(suiteManager, args[1]);
            // Get task
            if (2 == args.length) {
                task = getTask(suite);
                id = args[1];
            } else {
                task = getTask(suite, args[2]);
                // Used only in log messages; for the arguments 2 and 1 the id is "2-1".
                id = args[1] + "-" + args[2];
            }
        } catch (IOException e) {
            output.line("<<ams-stop,FAIL,connection is closed\r\n");
            LOGGER.debug("ams-stop: failed, connection is closed");
            return;
        }
        try {
            if (null == task) {
                output.line("<<ams-stop,FAIL,not found\r\n");
                LOGGER.debug("ams-stop: " + id + " failed to stop, not found");
            } else {
                StopCommandTaskListener taskListener = new StopCommandTaskListener(output, task);
                // The listener is registered before stopTask, so a status update that arrives
                // while stopTask is still running is not missed.
                taskManager.addStatusListener(taskListener);
                try {
                    taskManager.stopTask(task);
                } catch (IllegalStateException | IOException e) {
                    // Unregistering before rethrowing keeps a failed stop from leaving the
                    // listener attached; the outer catches then write the failure line.
                    taskManager.removeStatusListener(taskListener);
                    throw e;
                }
                // Waiting for task status to be update
                synchronized (lock) {
                    // The loop re-checks the flag, so a wakeup before the listener has set it does
                    // not end the wait. An interrupt leaves the loop early, and the listener is
                    // removed whether or not a result was written.
                    while (!stopped) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                taskManager.removeStatusListener(taskListener);
            }
        } catch (IllegalStateException e) {
            output.line("<<ams-stop,FAIL,not found\r\n");
            LOGGER.debug("ams-stop: " + id + " failed to stop, not found");
        } catch (IOException e) {
            output.line("<<ams-stop,FAIL,connection is closed\r\n");
            LOGGER.debug("ams-stop: " + id + " MIDlet status is unknown because connection is closed");
        }
    }

    @Override
    public String getCommandName() {
        return "ams-stop";
    }

    @Override
    public String getHelpMessage() {
        return "<<ams-stop,Usage: ams-stop <INDEX or NAME|VENDOR> [MIDLET_ID]\r\n" +
               "<<ams-stop,stop default MIDlet or Nth MIDlet with [MIDLET_ID] parameter\r\n";
    }
    
    /**
     * Returns the first task in the task manager's list whose suite equals the given one, or null
     * when the suite is null or no task matches.
     */
    private Task getTask(Suite suite) throws IOException {
        if (null == suite) {
            return null;
        }
        // Try to find task correspondent to the suite specified
        for (Task task : taskManager.getTaskList(false)) {
            if (suite.equals(task.getSuite())) {
                return task;
            }
        }
        return null;
    }
    
    private Task getTask(Suite suite, String indexStr) throws IOException {
        int index;
        try {
            // A non-numeric index yields null here, which execute reports as not found rather than
            // as an error.
            index = Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            return null;
        }
        return CliHelper.getTask(taskManager, suite, index);
    }

    private class StopCommandTaskListener implements TaskListener {

        private OutputWriter output;
        private Task task;

        public StopCommandTaskListener(OutputWriter output, Task task) {
            this.output = output;
            this.task = task;
        }

        @Override
        public void notifyStatusUpdate(Task task, TaskStatus status) {
            synchronized (lock) {
                // Updates for other tasks are ignored and do not release the waiting execute call.
                if (task.equals(this.task)) {
                    switch (status) {
                        case EXITED_FATAL:
                        case EXITED_REGULAR:
                        case EXITED_TERMINATED:
                            output.line("<<ams-stop,OK,stopped\r\n");
                            break;
                        // Any status other than the three exit states still counts as finished:
                        // FAIL is written and the wait is released.
                        default:
                            output.line("<<ams-stop,FAIL\r\n");
                            break;
                    }
                    stopped = true;
                    lock.notifyAll();
                }
            }
        }

        @Override
        public void notifyConnectionClosed() {
            synchronized (lock) {
                // This path is not filtered by task, so a closed connection always releases the
                // waiting execute call with a FAIL line.
                output.line("<<ams-stop,FAIL,device is disconnected\r\n");
                stopped = true;
                lock.notifyAll();
            }
        }
    }
}
