package com.oracle.midp.proxy;

/**
 * The listener of the command response
 */
public interface ProxyCommandListener {
    /**
     * The command reponse is received
     * @param cmd command response
     * @return the flag to close the connection
     */
    boolean commandReceived(ProxyCommand cmd);
    
    /* 
     * The connection is closed
     */
    void connectionClosed();
}
