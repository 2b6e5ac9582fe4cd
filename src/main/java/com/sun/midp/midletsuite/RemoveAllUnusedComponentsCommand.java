package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * A proxy command that requests the removal of all unused components.
 */
public class RemoveAllUnusedComponentsCommand extends ProxyCommand {
    
    public byte commandStatus;

    public RemoveAllUnusedComponentsCommand() {
    }

    public RemoveAllUnusedComponentsCommand(int uniqueSeqIdx) {
        super(FLAVOR_REQUEST);
    }

    /**
     * Response form: builds on the request through super(other) and stores the outcome in status.
     */
    public RemoveAllUnusedComponentsCommand(RemoveAllUnusedComponentsCommand other, byte status) {
        super(other);
        this.status = status;
    }
}
