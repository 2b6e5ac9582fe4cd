/*
 * Callback that the transport and data pools invoke with each new packet or chunk timestamp as it
 * is read.
 */
package com.oracle.vmagent.proxy.transport;

public interface TimestampListener {
	public void onTimestampUpdate(long timestamp);
}
