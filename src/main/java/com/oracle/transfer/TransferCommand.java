/*
 * Base of the transfer requests: a ProxyCommand plus an error-detail string that copies carry over
 * into replies.
 */
package com.oracle.transfer;

import com.oracle.midp.proxy.ProxyCommand;

public class TransferCommand extends ProxyCommand {
    public String errorDetails;
    public TransferCommand(){}
    
    protected TransferCommand(int flavor) {
        super(flavor);
    }
    
    protected TransferCommand(TransferCommand cmd) {
        super(cmd);
        this.errorDetails = cmd.errorDetails;
    }
}
