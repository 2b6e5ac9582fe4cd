/*
 * Implements Property by reading each attribute from a handle object through reflection. Any
 * failure, including unboxing a null result, is printed and rethrown as RuntimeException.
 */
package com.oracle.meep.adapter81;

import com.oracle.configuration.Property;

public class PropertyAdapter implements Property {

	private final Object handle;
	private final ClassLoader loader;

	public PropertyAdapter(Object handle) {
		this.handle = handle;
		this.loader = handle.getClass().getClassLoader();
	}

	public Object getHandle() {
		return handle;
	}

	public ClassLoader getHandleClassLoader() {
		return loader;
	}

	public String getName() {
		try {
			return (String) handle.getClass().getMethod("getName").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public String getValue() {
		try {
			return (String) handle.getClass().getMethod("getValue").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * getChangedValue makes the same reflective call as getValue, so the two always agree.
	 */
	public String getChangedValue() {
		// Changed values are not tracked, the current value is returned instead
		return getValue();
	}

	public int getType() {
		try {
			// The handle must return an Integer; a null result fails during unboxing, and that
			// failure is wrapped like any other.
			return (Integer) handle.getClass().getMethod("getType").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean isReadonly() {
		try {
			return (Boolean) handle.getClass().getMethod("isReadonly").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean isSet() {
		try {
			return (Boolean) handle.getClass().getMethod("isSet").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
