package com.oracle.vmagent.proxy;

import java.io.IOException;

/**
 * DeviceConnection is a public interface. It allows debug framework
 * implementation to send packets over allocated channel and receive delivered records thru RecordHandler interface.
 * Also it contains utility method to check if current thread is Dispatch thread or not.
 * 
 * @see com.oracle.vmagent.proxy.RecordHandler
 * 
 */
public interface DeviceConnection {

	/**
	 * Sends data over allocated channel.
	 * 
	 * @param channel
	 *            channel ID
	 * @param data
	 *            array containing data
	 * @param len
	 *            actual data length in array
	 * @throws IOException
	 */
	public void sendPacket(int channel, byte[] data, int len) throws IOException;

	/**
	 * Sets handler for receiving records.
	 * 
	 * @param channel
	 *            channel ID
	 * @param handler
	 *            record handler
	 */
	public void setRecordHandler(int channel, RecordHandler handler);
	
	/**
	 * Returns true if current thread is Dispatch thread.
	 * 
	 * @return true if current thread is Dispatch thread
	 */
	public boolean isDispatchThread();
}
