/*
 * Runs, stops and lists application tasks on the device by sending RunCommand, StopCommand and
 * ListCommand through the proxy router, and passes task status changes on to registered
 * TaskListeners. Listing and stopping wait on a ResponseWaiter for the reply. Starting returns at
 * once and leaves a per-call RunCommandHandler to update the Task object and notify listeners as
 * replies arrive. The router also pushes RunCommand and StopCommand notifications, which are
 * forwarded with the status the task itself reports. The listener set is guarded by its own
 * monitor, and each notification walks a copy of it, catching and logging whatever a listener
 * throws.
 */
package com.oracle.midp.swm;

import com.oracle.midp.proxy.ListCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ProxyCommandListener;
import com.oracle.midp.proxy.RunCommand;
import com.oracle.midp.proxy.StopCommand;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;
import com.oracle.swm.Task;
import com.oracle.swm.TaskListener;
import com.oracle.swm.TaskManager;
import com.oracle.swm.TaskStatus;
import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.util.Configs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TaskManagerImpl implements TaskManager, ProxyCommandListener {
    private static final Logger LOGGER = Logger.getLogger(TaskManagerImpl.class);

    /**
     * Bit 0 of runOptions; when it is set, startTask first requires the debug classes archive for
     * the device's ROM map ID to exist.
     */
    public static final int RUNOPTION_DEBUG    = 1;
    /**
     * Mask of bits 2, 3 and 4, value 28; if any of them is set, startTask first requires the ROM
     * map text file.
     */
    public static final int RUNOPTION_PROFILE  = (1<<2) | (1<<3) | (1<<4);
    /**
     * A plain HashSet, so every access, including the copy taken for each notification,
     * synchronizes on the set itself.
     */
    private final Set<TaskListener> listeners = new HashSet<TaskListener>();
    private ProxyCommandRouter router;

    /**
     * Each startTask call creates its own handler that owns that call's Task, so concurrent starts
     * update their own tasks.
     */
    private class RunCommandHandler implements ProxyCommandListener {
        private Task task;
        public RunCommandHandler(Task task) {
            this.task = task;
        }
        @Override
        public boolean commandReceived(ProxyCommand cmd) {
            LOGGER.debug("SWM: TaskManagerImpl.RunCommandHandler received the response: " + cmd);

            // status -2: still starting, status 1: success
            final TaskStatus result;
            // Example: an in-progress reply leaves the task STARTING and returns false, a later OK
            // reply marks it RUNNING and returns true, and any other status marks START_FAILED and
            // returns true.
            if (cmd.getStatus() == ProxyCommand.STATUS_INPROGRESS) {
                result = TaskStatus.STARTING;
            } else if (cmd.getStatus() == ProxyCommand.STATUS_OK) {
                result = TaskStatus.RUNNING;
            } else {
                result = TaskStatus.START_FAILED;
            }
            // The task's status field is written before listeners run, so a listener that reads
            // task.status sees the new value.
            task.status = result.name();
            LOGGER.debug("SWM: TaskManagerImpl.RunCommandHandler is notifying listeners on update of the status of the task: " + task);
            notifyStatusUpdate(task, result);
            LOGGER.debug("SWM: TaskManagerImpl.RunCommandHandler has done the notification");
            return cmd.getStatus() != ProxyCommand.STATUS_INPROGRESS;
        }

        @Override
        public void connectionClosed() {
            LOGGER.debug("SWM: TaskManagerImpl.RunCommandHandler is notifying listeners about connection drop");
            notifyConnectionClosed();
            LOGGER.debug("SWM: TaskManagerImpl.RunCommandHandler has done the connection closed notification");
        }
    }

    public TaskManagerImpl(ProxyCommandRouter router) {
        this.router = router;
        // Subscribes to pushed Run and Stop notifications; these are separate from the per-request
        // handlers passed to sendCommand.
        this.router.addNotificationListener(RunCommand.class, this);
        this.router.addNotificationListener(StopCommand.class, this);
    }
    @Override
    public List<Task> getTaskList(boolean all) throws IOException {
        // The all flag goes straight into the list request, and tasks rather than suites are read
        // from the reply.
        ListCommand lc = new ListCommand(SuiteType.APPLICATION, all);
        ResponseWaiter waiter = new ResponseWaiter();

        if(router.sendCommand(lc, waiter) == false) {
            LOGGER.error("SWM: TaskManagerImpl.getTaskList() failed to send command: " + lc);
            return new ArrayList<Task>();
        }

        LOGGER.debug("SWM: TaskManagerImpl.getTaskList()) sent request and waiting for a reply, request was: "
                + lc);
        ProxyCommand response = waiter.waitForResponse();
        LOGGER.debug("SWM: TaskManagerImpl.getTaskList() received the reply: " + response);
        if(response == null) {
            LOGGER.error("SWM: TaskManagerImpl.getTaskList() got null response on the command: " + lc);
        }

        // A send failure and a missing reply both return an empty list; otherwise the reply is
        // cast to ListCommand.
        return  (response != null ? ((ListCommand)response).getTasks() : new ArrayList<Task>());
    }

    @Override
    public Task startTask(Suite suite, String className) throws IllegalArgumentException, IOException {
        return startTask(suite, className, 0);
    }

    @Override
    public Task startTask(Suite suite, String className, int runOptions)
            throws IllegalArgumentException, IOException {
        // Accepts only a non-null APPLICATION suite and a non-empty class name; the file checks
        // run next and can also end in IllegalArgumentException.
        if (suite == null || !SuiteType.APPLICATION.name().equals(suite.type)
                || className == null || className.length() == 0) {
            throw new IllegalArgumentException();
        }

        checkFileExisting(runOptions);

        // The Task starts as STARTING and goes back to the caller right after the send, so its
        // status field keeps changing later as the handler receives replies.
        Task task = new Task();
        task.name = className;
        task.suite = suite;
        task.status = TaskStatus.STARTING.name();

        RunCommand rc = new RunCommand(suite, className, runOptions);
        RunCommandHandler handler = new RunCommandHandler(task);

        // On send failure, listeners are notified synchronously, before the caller receives the
        // task already marked START_FAILED.
        if(router.sendCommand(rc, handler) == false) {
            LOGGER.error("SWM: TaskManagerImpl.startTask() failed to send the command: " + rc);
            task.status = TaskStatus.START_FAILED.name();
            notifyStatusUpdate(task, TaskStatus.START_FAILED);
            return task;
        }

        LOGGER.debug("SWM: TaskManagerImpl.startTask() sent the request: " + rc);
        return task;
    }

    private void checkFileExisting(int runOptions) throws IOException, IllegalArgumentException {
        ProxyInternal proxy = router.getProxy();

        Options opt = proxy.getOptions();
        // Example: runOptions 4 gives 4 & 28 = 4, so the ROM map file is checked, and 4 & 1 = 0,
        // so the debug archive is not; runOptions 0 skips both checks.
        if ((runOptions & RUNOPTION_PROFILE) != 0) {
            int mapID = ManagerFactory.get(proxy).getAPISettings().getUsedComponents().romMapId;
            try {
                // The ID is formatted as eight lowercase hex digits, so ID 0x1A2B looks for
                // ROMMap_00001a2b.txt; a failure to open it becomes IllegalArgumentException.
                Configs.getConfigStream(opt.configDir, String.format("ROMMap_%08x.txt", mapID));
            } catch (IOException e) {
                LOGGER.error("SWM: TaskManagerImpl.checkFileExisting() do not exist " + String.format("ROMMap_%08x.txt", mapID));
                throw new IllegalArgumentException();
            }
        }
        if ((runOptions & RUNOPTION_DEBUG) != 0) {
            int mapID = ManagerFactory.get(proxy).getAPISettings().getUsedComponents().romMapId;
            try {
                // The debug archive is looked up in the classes subdirectory of the config
                // directory and named from the ROM map ID in the same way.
                Configs.getConfigStream(opt.configDir + "/classes/", String.format("kdp_classes_%08x.zip", mapID));
            } catch (IOException e) {
                LOGGER.error("SWM: TaskManagerImpl.checkFileExisting() do not exist " + String.format("kdp_classes_%08x.zip", mapID));
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public boolean stopTask(Task task) throws IllegalStateException, IOException {
        // A null task fails here, before anything is sent.
        if (task == null) {
            throw new NullPointerException();
        }

        StopCommand sc = new StopCommand(task, ProxyCommand.FLAVOR_REQUEST);
        ResponseWaiter waiter = new ResponseWaiter();

        // A send failure and a missing reply both notify STOP_FAILED and return false without
        // changing task.status.
        if(router.sendCommand(sc, waiter) == false) {
            LOGGER.error("SWM: TaskManagerImpl.stopTask()  failed to send the command: " + sc);
            notifyStatusUpdate(task, TaskStatus.STOP_FAILED);
            return false;
        }

        LOGGER.debug("SWM: TaskManagerImpl.stopTask() sent a request and waiting for a reply, the request was: "
                + sc);
        ProxyCommand response = waiter.waitForResponse();
        LOGGER.debug("SWM: TaskManagerImpl.stopTask() received the reply: " + response);
        if(response == null) {
            LOGGER.error("SWM: TaskManagerImpl.stopTask() got null response on the command: " + sc);
            notifyStatusUpdate(task, TaskStatus.STOP_FAILED);
            return false;
        }

        // status 1: success, -2: still in progress, 4: task not found
        switch (response.getStatus()) {
            // Only OK rewrites task.status. In-progress returns true with no event and no status
            // change, not-found throws IllegalStateException, and any other status notifies
            // STOP_FAILED but still returns true.
            case ProxyCommand.STATUS_OK: {
                task.status = TaskStatus.EXITED_TERMINATED.name();
                notifyStatusUpdate(task, TaskStatus.EXITED_TERMINATED);
                break;
            }
            case ProxyCommand.STATUS_INPROGRESS:
                break;

            case ProxyCommand.STATUS_INVALID_ARGUMENT:
                throw new IllegalStateException();
            default:
                notifyStatusUpdate(task, TaskStatus.STOP_FAILED);
                break;
        }
        return true;
    }

    @Override
    public void addStatusListener(TaskListener l) {
        LOGGER.debug("SWM: TaskManagerImpl.addStatusListener() was called, the listener: " + l);

        if (l != null) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }
    }

    @Override
    public void removeStatusListener(TaskListener l) {
        LOGGER.debug("SWM: TaskManagerImpl.removeStatusListener() was called, the listener: " + l);

        if (l != null) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }
    }

    @Override
    public boolean commandReceived(ProxyCommand cmd) {
        // Pushed notifications forward the status the task reports through getStatus rather than
        // one worked out here, and always return true.
        if(cmd instanceof RunCommand) {
            Task task = ((RunCommand)cmd).task;
            notifyStatusUpdate(task, task.getStatus());
        } else if (cmd instanceof StopCommand) {
            Task task = ((StopCommand)cmd).task;
            notifyStatusUpdate(task, task.getStatus());
        } else {
            LOGGER.warn("SWM: TaskManagerImpl: unexpected notification: "
                    + cmd.getTypeAsString());
        }
        return true;
    }

    @Override
    public void connectionClosed() {
        this.notifyConnectionClosed();
    }

    private void notifyStatusUpdate(Task task, TaskStatus status) {
        synchronized (listeners) {
            // Listeners run while the lock is held, so add and remove calls from other threads
            // wait until the loop ends. Looping over a copy lets a listener add or remove
            // listeners on this thread without disturbing the loop, and the catch keeps one
            // failing listener from cutting off the rest.
            for(TaskListener listener : new ArrayList<TaskListener>(listeners)) {
                try {
                    listener.notifyStatusUpdate(task, status);
                } catch (Throwable t) {
                    LOGGER.error("Unexpected Throwable from TaskListener while processing notifyStatusUpdate: " + t.toString());
                }
            }
        }
    }

    private void notifyConnectionClosed() {
        synchronized (listeners) {
            // Same copy-and-catch loop as notifyStatusUpdate, so every listener hears of the
            // dropped connection even if an earlier one throws.
            for(TaskListener listener : new ArrayList<TaskListener>(listeners)) {
                try {
                    listener.notifyConnectionClosed();
                } catch (Throwable t) {
                    LOGGER.error("Unexpected Throwable from TaskListener while processing notifyConnectionClosed: " + t.toString());
                }
            }
        }
    }
}
