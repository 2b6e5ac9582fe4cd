/*
 * Implements NetworkMonitorState by forwarding setEventListener through reflection to a handle
 * object, with the listener type loaded through the handle's class loader. Any failure is printed
 * and rethrown as RuntimeException.
 */
package com.oracle.meep.adapter81;

import com.sun.kvem.netmon.NetworkMonitorEventListener;
import com.sun.kvem.netmon.NetworkMonitorState;

public class NetworkMonitorStateAdapter implements NetworkMonitorState {

	private final Object handle;
	private final ClassLoader loader;

	public NetworkMonitorStateAdapter(Object handle) {
		this.handle = handle;
		this.loader = handle.getClass().getClassLoader();
	}

	public Object getHandle() {
		return handle;
	}

	public ClassLoader getHandleClassLoader() {
		return loader;
	}

	public void setEventListener(NetworkMonitorEventListener listener) {
		try {
			// listener must be an instance of the NetworkMonitorEventListener class loaded by
			// loader, or invoke fails.
			handle
					.getClass()
					.getMethod("setEventListener",
							loader.loadClass("com.sun.kvem.netmon.NetworkMonitorEventListener"))
					.invoke(handle, listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
