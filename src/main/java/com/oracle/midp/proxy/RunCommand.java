package com.oracle.midp.proxy;

import com.oracle.swm.Suite;
import com.oracle.swm.Task;

/**
 * The command to run the task inside the VM
 */
public class RunCommand extends ProxyCommand {    
    public Suite suite;
    public String className;
    public Task task;
    public int runOptions;

    public RunCommand() {
    }
    
    /**
     * Create run request for the suite
     * @param suite Suite object that represents the suite to be run
     * @param className name of the class with the main method to execute
     */
    public RunCommand(Suite suite, String className) {
        super(FLAVOR_REQUEST);

        this.suite = suite;
        this.className = className;
    }

    public RunCommand(Suite suite, String className, int runOptions) {
        this(suite, className);
        this.runOptions = runOptions;
    }
    
    /**
     * Create the notification to notify the host that the task status was updated
     * @param task task that changed status
     */
    public RunCommand(Task task) {
        super(FLAVOR_NOTIFICATION);
        this.task = task;
    }
    
    public RunCommand(RunCommand request, byte status) {
        this(request);
        this.status = status;
    }

    /**
     * Copies the request fields but not task, because the task belongs to notifications.
     */
    private RunCommand(RunCommand cmd) {
        super(cmd);

        this.suite = cmd.suite;
        this.className = cmd.className;
        this.runOptions = cmd.runOptions;
    }

    public String toString() {
        String str = super.toString();
        str += ", suite=" + suite + ", class name=" + className + ", task=" + task;
        // The default of 0 is left out of the string.
        if (runOptions != 0) {
            str += ", run options=" + runOptions;
        }
        return str;
    }
}
