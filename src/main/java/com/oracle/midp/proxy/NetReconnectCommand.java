package com.oracle.midp.proxy;

/**
 * Network reconnection command. Sent from host to device to reinitialize network
 * connections
 *
 */
public class NetReconnectCommand extends ProxyCommand {

    public NetReconnectCommand() {
    }

    /**
     * A reply from the device carrying only a status.
     */
    public NetReconnectCommand(NetReconnectCommand request, byte status) {
        this(request);
        this.status = status;
    }

    private NetReconnectCommand(NetReconnectCommand request) {
        super(request);
    }
}
