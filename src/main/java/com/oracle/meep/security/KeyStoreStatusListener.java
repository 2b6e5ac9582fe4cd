/*
 * Listener told of each new int status and of connection closure.
 */
package com.oracle.meep.security;

public abstract interface KeyStoreStatusListener
{
  public abstract void notifyStatusChanged(int status);
  
  public abstract void notifyConnectionClosed();
}
