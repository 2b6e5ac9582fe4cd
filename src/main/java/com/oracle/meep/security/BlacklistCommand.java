package com.oracle.meep.security;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * ProxyCommand for BlacklistManager requests.
 */
public class BlacklistCommand extends ProxyCommand {
    /** Name of the client that will be blacklisted */
    public String clientName;
    /** Name of the application that will be blacklisted */
    public String appName;
    /**
     * Vendor of the application that will be blacklisted
     */
    public String vendor;

    public BlacklistCommand() {
        super();
    }

    /**
     * Copies all three target fields so a response still names what was blacklisted.
     */
    private BlacklistCommand(BlacklistCommand cmd) {
        super(cmd);
        this.clientName = cmd.clientName;
        this.appName = cmd.appName;
        this.vendor = cmd.vendor;
    }

    /**
     * Only clientName is set here; appName and vendor stay null, which marks this as a client
     * request.
     */
    public BlacklistCommand(String name) {
        super(FLAVOR_REQUEST);
        this.clientName = name;
    }

    public BlacklistCommand(String app, String vendor) {
        super(FLAVOR_REQUEST);
        this.appName = app;
        this.vendor = vendor;
    }

    /**
     * Response constructor that keeps the request's fields and overwrites the status.
     */
    public BlacklistCommand(BlacklistCommand request, byte status) {
        this(request);
        this.status = status;
    }
}
