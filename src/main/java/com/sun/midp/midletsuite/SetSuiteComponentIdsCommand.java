package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * Request to set the liblets a suite uses. A reply with status other than 1 carries errorCode:
 * 2 locked, 3 file I/O, 4 network, 5 illegal argument, 6 AMS error 103.
 */
public class SetSuiteComponentIdsCommand extends ProxyCommand {
    /** The ID of the suite whose components are set */
    public int suiteId;
    /** The component IDs the suite works with */
    public int[] liblets;
    /** Error code when status is not 1 */
    public int errorCode;

    public SetSuiteComponentIdsCommand() {
    }

    public SetSuiteComponentIdsCommand(int suiteId, int[] liblets) {
        super(FLAVOR_REQUEST);
        this.suiteId = suiteId;
        this.liblets = liblets;
    }

    /**
     * Reply form: suiteId is taken from the request.
     */
    public SetSuiteComponentIdsCommand(
            SetSuiteComponentIdsCommand command,
            byte status,
            int errorCode) {
        super(command);
        this.suiteId = command.suiteId;
        this.status = status;
        this.errorCode = errorCode;
    }
}
