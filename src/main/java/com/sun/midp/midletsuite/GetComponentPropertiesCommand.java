/*
 * Proxy command fetching a component's properties as two parallel arrays; the host wraps them in a
 * lookup that returns values[i] for the first i where properties[i] equals the requested name.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class GetComponentPropertiesCommand extends ProxyCommand {
    /** Component ID */
    public int componentId;
    /** Component properties */
    public String[] properties;
    /** Component properties values */
    public String[] values;
    
    public GetComponentPropertiesCommand() {
    }

    public GetComponentPropertiesCommand(int componentId) {
        super(FLAVOR_REQUEST);
        this.componentId = componentId;
    }

    public GetComponentPropertiesCommand(
            GetComponentPropertiesCommand command,
            byte status,
            String[] properties,
            String[] values) {
        super(command);
        this.componentId = command.componentId;
        this.status = status;
        // values must be at least as long as properties, because lookups index it by the matching
        // position in properties.
        this.properties = properties;
        this.values = values;
    }
}
