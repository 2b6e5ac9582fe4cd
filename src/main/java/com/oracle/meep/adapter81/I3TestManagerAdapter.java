/*
 * Implements I3TestManager by forwarding cancel and run through reflection to a handle object. The
 * listener's type is resolved through the handle's class loader, and any failure is printed and
 * rethrown as RuntimeException.
 */
package com.oracle.meep.adapter81;

import com.oracle.swm.I3TestManager;
import com.oracle.swm.I3TestStatusListener;

public class I3TestManagerAdapter implements I3TestManager {

	private final Object handle;
	private final ClassLoader loader;

	public I3TestManagerAdapter(Object handle) {
		this.handle = handle;
		this.loader = handle.getClass().getClassLoader();
	}

	public Object getHandle() {
		return handle;
	}

	public ClassLoader getHandleClassLoader() {
		return loader;
	}

	public void cancel() {
		try {
			handle.getClass().getMethod("cancel").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void run(String[] midletArgs, I3TestStatusListener listener) {
		try {
			handle
					.getClass()
					.getMethod("run", String[].class,
							loader.loadClass("com.oracle.swm.I3TestStatusListener"))
					.invoke(handle, midletArgs, listener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
