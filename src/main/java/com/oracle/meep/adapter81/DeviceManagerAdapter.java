/*
 * Implements DeviceManager by forwarding each call through reflection to a handle object, looking
 * up the method by name and parameter types on the handle's class. Listener parameter types are
 * loaded through the handle's own class loader so that getMethod matches that class's signature.
 * Every failure, including unboxing a null result, is printed and rethrown as RuntimeException.
 */
package com.oracle.meep.adapter81;

import com.oracle.devicemanagement.DeviceManager;
import com.oracle.devicemanagement.ShutdownListener;

public class DeviceManagerAdapter implements DeviceManager {

	private final Object handle;
	private final ClassLoader loader;

	public DeviceManagerAdapter(Object handle) {
		this.handle = handle;
		this.loader = handle.getClass().getClassLoader();
	}

	public Object getHandle() {
		return handle;
	}

	public ClassLoader getHandleClassLoader() {
		return loader;
	}

	public boolean networkReconnect() {
		try {
			// Unboxing the result sits inside the try, so a null return surfaces as a
			// RuntimeException wrapping NullPointerException.
			return (Boolean) handle.getClass().getMethod("networkReconnect").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean reboot() {
		try {
			return (Boolean) handle.getClass().getMethod("reboot").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void addShutdownListener(final ShutdownListener listener) {
		try {
			// Method.invoke requires listener to be an instance of the ShutdownListener class
			// loaded by loader; otherwise the resulting IllegalArgumentException is wrapped in
			// RuntimeException.
			handle.getClass().getMethod("addShutdownListener",
					loader.loadClass("com.oracle.devicemanagement.ShutdownListener")).invoke(handle,
					listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void removeShutdownListener(ShutdownListener listener) {
		try {
			handle.getClass().getMethod("removeShutdownListener",
					loader.loadClass("com.oracle.devicemanagement.ShutdownListener")).invoke(handle,
					listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean dumpHeap(boolean stopVM) {
		try {
			// The lookup uses Boolean.class, so the handle must declare dumpHeap(Boolean); stopVM
			// is autoboxed for the call.
			return (Boolean) handle.getClass().getMethod("dumpHeap", Boolean.class).invoke(handle,
					stopVM);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/*
	 * @see com.oracle.devicemanagement.DeviceManager#shutdown()
	 */
	public boolean shutdown() {
		try {
			return (Boolean) handle.getClass().getMethod("shutdown").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
