/*
 * Proxy command fetching a component's version, client string, JAR path and common flag by ID;
 * DynamicComponentManagerHost accepts the reply only when it is non-null with STATUS_OK, and
 * otherwise raises an AMSIOException.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class GetComponentInfoCommand extends ProxyCommand {
    /** Component ID */
    public int componentId;
    /** Component version */
    public String version;
    /** Component client ID */
    public String client;
    /** The JAR path for the dynamic component */
    public String jarPath;
    /** Is dynamic component common? */
    public boolean isCommon;

    public GetComponentInfoCommand() {
    }

    public GetComponentInfoCommand(int componentId) {
        super(FLAVOR_REQUEST);
        this.componentId = componentId;
    }

    /**
     * Reply constructor: keeps the request's ID and sets status explicitly, since the host checks
     * status before reading any other field.
     */
    public GetComponentInfoCommand(
            GetComponentInfoCommand command,
            byte status,
            String version,
            String client,
            String jarPath,
            boolean isCommon) {
        super(command);
        this.componentId = command.componentId;
        this.status = status;
        this.version = version;
        this.client = client;
        this.jarPath = jarPath;
        this.isCommon = isCommon;
    }
}
