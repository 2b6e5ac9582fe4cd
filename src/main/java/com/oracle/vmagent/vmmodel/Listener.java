package com.oracle.vmagent.vmmodel;

/**
 * The VM model provides the interface for listeners. Each listener must implement a listener interface
 * and register itself as a VM model listener. After that particular listener will receive appropriate VM
 * model events touching a listener interface.
 */
public
interface Listener
{
    /**
     * Called when the model is disposed.
     */
    void vmDispose();
}
