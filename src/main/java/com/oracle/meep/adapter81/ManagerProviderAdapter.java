package com.oracle.meep.adapter81;

import com.oracle.configuration.SettingsManager;
import com.oracle.devicemanagement.DeviceManager;
import com.oracle.meep.security.KeyStoreManager;
import com.oracle.swm.ConnectionStatusListener;
import com.oracle.swm.I3TestManager;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.TaskManager;
import com.oracle.transfer.TransferManager;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Implements ManagerProvider over a handle object through reflection. Some getters return the
 * handle's result cast directly, one wraps it in an adapter, and four always throw. Connection
 * status listeners are bridged with a dynamic proxy that implements the listener interface loaded
 * by the handle's class loader and translates the VM argument before calling the caller's
 * listener. Every failure is printed and rethrown as RuntimeException.
 */
public class ManagerProviderAdapter implements ManagerProvider {

	private final Object handle;
	private final ClassLoader loader;

	public ManagerProviderAdapter(Object handle) {
		this.handle = handle;
		this.loader = handle.getClass().getClassLoader();
	}

	public Object getHandle() {
		return handle;
	}

	public ClassLoader getHandleClassLoader() {
		return loader;
	}

	public TaskManager getTaskManager() {
		try {
			// The result is cast directly, so the handle's task manager must already implement
			// this side's TaskManager, or a ClassCastException is wrapped and rethrown;
			// getSuiteManager follows the same rule.
			return (TaskManager) handle.getClass().getMethod("getTaskManager").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public I3TestManager getI3TestManager() {
		// getI3TestManager, getTransferManager, getKeyStoreManager and getDeviceManager always
		// throw without reaching the handle.
		throw new RuntimeException("getI3TestManager NOT SUPPORTED!!!");
	}

	public SettingsManager getSettingsManager() {
		try {
			Object obj = handle.getClass().getMethod("getSettingsManager").invoke(handle);
			// Unlike the task and suite managers, the settings manager is wrapped in a
			// SettingsManagerAdapter, so its calls go through reflection too.
			return new SettingsManagerAdapter(obj);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public TransferManager getTransferManager() {
		throw new RuntimeException("getTransferManager NOT SUPPORTED!!!");
	}

	public KeyStoreManager getKeyStoreManager() {
		throw new RuntimeException("getKeyStoreManager NOT SUPPORTED!!!");
	}

	public DeviceManager getDeviceManager() {
		throw new RuntimeException("getDeviceManager NOT SUPPORTED!!!");
	}

	public boolean isConnectionReady() {
		try {
			return (Boolean) handle.getClass().getMethod("isConnectionReady").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public SuiteManager getSuiteManager() {
		try {
			return (SuiteManager) handle.getClass().getMethod("getSuiteManager").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void addConnectionStatusListener(final ConnectionStatusListener listener) {
		try {
			Class c = loader.loadClass("com.oracle.swm.ConnectionStatusListener");
			// The proxy is created in the handle's class loader so that the handle accepts it as
			// its own ConnectionStatusListener.
			Object obj = java.lang.reflect.Proxy.newProxyInstance(loader, new Class[] { c },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args)
								throws Throwable {
							if ("notifyStatusChanged".equals(method.getName())) {
								// The first argument is mapped to a vmagent Proxy through
								// ProxyFactory, and the second is unboxed to a boolean before the
								// caller's listener is notified.
								Proxy vmProxy = ProxyFactory.getInstance().findProxy(args[0]);
								boolean isOnline = ((Boolean) args[1]).booleanValue();
								listener.notifyStatusChanged(vmProxy, isOnline);
								return null;
							} else {
								// Any other method, such as toString, equals or hashCode, is
								// invoked with the same Method object on the caller's listener.
								return method.invoke(listener, args);
							}
						}

					});
			handle.getClass().getMethod(
					"addConnectionStatusListener",
					loader.loadClass("com.oracle.swm.ConnectionStatusListener")).invoke(handle, obj);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
