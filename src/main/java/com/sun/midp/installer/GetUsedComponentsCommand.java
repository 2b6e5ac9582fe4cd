/*
 * Proxy command that requests the components in use; the second constructor copies an existing
 * command and attaches the UsedComponents answer.
 */
package com.sun.midp.installer;

import com.oracle.midp.proxy.ProxyCommand;

public class GetUsedComponentsCommand extends ProxyCommand {

    public UsedComponents usedComponents;

    public GetUsedComponentsCommand() {
        super(FLAVOR_REQUEST);
    }

    public GetUsedComponentsCommand(GetUsedComponentsCommand base,
                                    UsedComponents usedComponents) {
        super(base);
        this.usedComponents = usedComponents;
    }
}
