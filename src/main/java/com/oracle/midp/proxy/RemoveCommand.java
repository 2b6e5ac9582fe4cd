package com.oracle.midp.proxy;

import com.oracle.swm.Suite;

/**
 * The command to remove the task from the VM
 */
public class RemoveCommand extends ProxyCommand {
    public Suite suite;
    
    // Ignore TaskControl.isRemoveLocked() lock
    public boolean ignoreRemoveLock;
    
    // Is the suite locked from the removal
    public boolean locked;

    public RemoveCommand() {
    }
    
    /**
     * Create a remove request for the suite
     * @param suite Suite object that represents the suite to be removed
     * @param ignoreRemoveLock  whether to ignore the remove lock of the suite
     */
    public RemoveCommand(Suite suite, boolean ignoreRemoveLock) {
        super(FLAVOR_REQUEST);
        this.suite = suite;
        this.ignoreRemoveLock = ignoreRemoveLock;
    }
    
    /**
     * Create the response for the command
     * @param request request for which the response is created
     * @param status status of the response
     * @param locked whether the suite is locked from the removal
     */
    public RemoveCommand(RemoveCommand request, byte status, boolean locked) {
        this(request);
        this.status = status;
        this.locked = locked;
    }
    
    /**
     * Create the notification to notify the host that the task status was updated
     * @param suite Suite object that represents the suite that has been removed
     */
    public RemoveCommand(Suite suite) {
        super(FLAVOR_NOTIFICATION);
        this.suite = suite;
    }

    /**
     * Copies the request fields so a response also carries what was asked.
     */
    private RemoveCommand(RemoveCommand cmd) {
        super(cmd);
        this.suite = cmd.suite;
        this.ignoreRemoveLock = cmd.ignoreRemoveLock;
    }

    public String toString() {
        String str = super.toString();
        str += ", ignore lock=" + ignoreRemoveLock + ", locked=" + locked;
        str += ", suite=" + suite;
        return str;
    }
}
