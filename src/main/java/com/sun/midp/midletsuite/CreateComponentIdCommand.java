/*
 * Proxy command for reserving a component ID: the request carries no input, and the reply's
 * componentId is what createComponentId returns.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class CreateComponentIdCommand extends ProxyCommand {
    /** Component ID */
    public int componentId;

    public CreateComponentIdCommand() {
        super(FLAVOR_REQUEST);
    }

    public CreateComponentIdCommand(int componentId) {
        super(FLAVOR_REQUEST);
        this.componentId = componentId;
    }

    /**
     * Builds the reply from a request, carrying the allocated id.
     */
    public CreateComponentIdCommand(CreateComponentIdCommand command, int id) {
        super(command);
        componentId = command.componentId;
        this.componentId = id;
    }
}
