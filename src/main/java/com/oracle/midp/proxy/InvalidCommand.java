/*
 * Represents an error reply. The no-arg form marks itself as a response with internal-error
 * status. The other form copies the request's base fields, keeps the request itself and takes the
 * given status.
 */
package com.oracle.midp.proxy;

/**
 * InvalidCommand command. Used when some error occurred on device side
 *
 */
public class InvalidCommand extends ProxyCommand {
    /** request command */
    public ProxyCommand request;

    /** constructor */
    public InvalidCommand() {
        super();
        this.flavor = FLAVOR_RESPONSE;
        this.status = STATUS_INTERNAL_ERROR;
    }

    public InvalidCommand(ProxyCommand request_pcmd, byte status_in) {
        super(request_pcmd);
        this.request = request_pcmd;
        this.status = status_in;
    }

    public String toString() {
        return "InvalidCommand: uid=" + uid + ", request command=" +
                ((request != null)?request:"unknown");
    }
}
