/*
 * Proxy command for reserving a suite ID: the request carries no data, and the reply built from it
 * holds the new id.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class CreateSuiteIdCommand extends ProxyCommand {
    /** Suite ID */
    public int id;

    public CreateSuiteIdCommand() {
        super(FLAVOR_REQUEST);
    }

    public CreateSuiteIdCommand(CreateSuiteIdCommand command, int id) {
        super(command);
        this.id = id;
    }
}
