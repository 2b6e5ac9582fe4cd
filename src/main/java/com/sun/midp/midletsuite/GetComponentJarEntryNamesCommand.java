/*
 * Proxy command asking for the entry names in a component's JAR; the host returns entryNames
 * unchanged once the reply has STATUS_OK.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class GetComponentJarEntryNamesCommand extends ProxyCommand {
    /** Component ID */
    public int componentId;
    /** Dynamic component jar entry names */
    public String[] entryNames;

    public GetComponentJarEntryNamesCommand() {
    }

    public GetComponentJarEntryNamesCommand(int componentId) {
        super(FLAVOR_REQUEST);
        this.componentId = componentId;
    }

    /**
     * Keeps the request's component ID and records the status that the host checks.
     */
    public GetComponentJarEntryNamesCommand(
            GetComponentJarEntryNamesCommand command,
            byte status,
            String[] entryNames) {
        super(command);
        this.componentId = command.componentId;
        this.status = status;
        this.entryNames = entryNames;
    }
}
