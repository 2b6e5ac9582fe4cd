package com.oracle.midp.proxy;

import java.util.Arrays;

/**
 * Runs or stops i3 tests on the device; action is ACTION_RUN or ACTION_STOP.
 */
public class I3TestCommand extends ProxyCommand {
    /** running i3 tests command */
    public static final int ACTION_RUN = 0;
    /** stopping i3 tests command */
    public static final int ACTION_STOP = 1;

    /** arguments of i3 tests command */
    public String[] args;

    /** action (run i3 test or stop current test) */
    public int action;

    public I3TestCommand() {
    }

    public I3TestCommand(int action, String[] args) {
        super(FLAVOR_REQUEST);
        this.args = args;
        this.action = action;
    }

    public I3TestCommand(I3TestCommand request, byte status) {
        this(request);
        this.status = status;
    }

    private I3TestCommand(I3TestCommand request) {
        super(request);
        this.args = request.args;
        this.action = request.action;
    }

    public String toString() {
        // Any action other than ACTION_RUN prints as "cancel". Arrays.toString prints
        // "null" when args is null.
        return super.toString() + ", action=" +
               (action == ACTION_RUN ? "run" : "cancel") +
               ", args=" + Arrays.toString(args);
    }
}
