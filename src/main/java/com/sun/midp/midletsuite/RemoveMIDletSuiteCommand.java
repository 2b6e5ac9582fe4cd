package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * Request to remove a suite from the device storage. Reply status 3 means the suite is locked.
 */
public class RemoveMIDletSuiteCommand extends ProxyCommand {
    /** ID of the suite to remove */
    public int id;

    /**
     * Leaves id at 0 until it is assigned.
     */
    public RemoveMIDletSuiteCommand() {
    }

    public RemoveMIDletSuiteCommand(int id) {
        // Marks this command as a request; the reply is built with the constructor below.
        super(FLAVOR_REQUEST);
        this.id = id;
    }

    /**
     * Reply form: the id is taken from the request.
     */
    public RemoveMIDletSuiteCommand(RemoveMIDletSuiteCommand command, byte status) {
        super(command);
        // The reply repeats the request's id, and the status comes from the caller, e.g. 3 when
        // the suite is locked.
        this.id = command.id;
        this.status = status;
    }
}
