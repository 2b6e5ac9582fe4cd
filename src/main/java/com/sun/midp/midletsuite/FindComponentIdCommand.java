/*
 * Proxy command looking up a component by vendor, name and version: the request carries those
 * three, and the reply built from it copies them and adds the found ID.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class FindComponentIdCommand extends ProxyCommand {
    /** Component identification - vendor name */
    public String vendor;
    /** Component identification - name */
    public String name;
    /** Component identification - version */
    public String[] version;
    /** Component ID */
    public int componentId;

    public FindComponentIdCommand() {
    }

    public FindComponentIdCommand(String vendor, String name, String[] version) {
        super(FLAVOR_REQUEST);
        this.vendor = vendor;
        this.name = name;
        this.version = version;
    }

    /**
     * DynamicComponentManagerHost returns this id directly and treats 0 as not found.
     */
    public FindComponentIdCommand(FindComponentIdCommand command, int id) {
        super(command);
        this.vendor = command.vendor;
        this.name = command.name;
        this.version = command.version;
        this.componentId = id;
    }
}
