package com.oracle.midp.proxy;

import com.oracle.swm.Task;

/**
 * The command to stop the task inside the VM.
 */
public class StopCommand extends ProxyCommand {
    public Task task;

    public StopCommand() {
    }
    
    /**
     * Create stop request for the task
     * @param task  the task to be stopped
     */
    public StopCommand(Task task, int flavor) {
        super(flavor);
        this.task = task;
    }

    public StopCommand(StopCommand request, byte status) {
        this(request);
        this.status = status;
    }

    private StopCommand(StopCommand cmd) {
        super(cmd);
        this.task = cmd.task;
    }

    public String toString() {
        String str = super.toString();
        str += ", task=" + task;
        return str;
    }
}
