package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * Request for a suite's component IDs, either liblets or service providers depending on mode.
 */
public class GetSuiteComponentIdsCommand extends ProxyCommand {
    public static final int LIBLETS = 1;
    public static final int SERVICE_PROVIDERS = 2;

    /** Query mode has one of two values, above */
    public int mode;
    /** The ID of the suite whose components are being queried */
    public int componentId;
    /** The list of component IDs that the input suites components works with */
    public int[] components;

    public GetSuiteComponentIdsCommand() {
    }

    /**
     * The componentId field carries the ID of the suite being queried, not the ID of a component.
     */
    public GetSuiteComponentIdsCommand(int mode, int componentId) {
        super(FLAVOR_REQUEST);
        this.mode = mode;
        this.componentId = componentId;
    }

    /**
     * Reply form: status 1 means success and status 4 means the suite is unknown, as read by
     * DynamicComponentHelper.
     */
    public GetSuiteComponentIdsCommand(
            GetSuiteComponentIdsCommand command,
            byte status,
            int[] components) {
        super(command);
        this.mode = command.mode;
        this.componentId = command.componentId;
        this.status = status;
        this.components = components;
    }
}
