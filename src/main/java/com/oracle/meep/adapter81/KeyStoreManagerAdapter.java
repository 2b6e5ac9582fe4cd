/*
 * Implements KeyStoreManager by calling same-named methods on a handle object through reflection.
 * Overloads are told apart only by the parameter classes given to getMethod, and PublicKeyInfo is
 * resolved through the handle's class loader. The three proxy-connection-certificate operations
 * always throw UnsupportedOperationException without touching the handle. Every other failure is
 * printed and rethrown as RuntimeException.
 */
package com.oracle.meep.adapter81;

import com.oracle.meep.security.KeyStoreManager;
import com.sun.midp.publickeystore.PublicKeyInfo;

import java.util.List;

public class KeyStoreManagerAdapter implements KeyStoreManager {

	private final Object handle;
	private final ClassLoader loader;

	public KeyStoreManagerAdapter(Object handle) {
		this.handle = handle;
		this.loader = handle.getClass().getClassLoader();
	}

	public Object getHandle() {
		return handle;
	}

	public ClassLoader getHandleClassLoader() {
		return loader;
	}

	public boolean importKey(String alias) {
		try {
			return (Boolean) handle.getClass().getMethod("importKey", String.class).invoke(handle,
					alias);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean importKey(PublicKeyInfo keyInfo) {
		try {
			return (Boolean) handle
					.getClass()
					.getMethod("importKey",
							loader.loadClass("com.sun.midp.publickeystore.PublicKeyInfo"))
					.invoke(handle, keyInfo);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean importProxyConnectionCertificate(PublicKeyInfo keyInfo)
			throws UnsupportedOperationException {
		// Never reaches the handle, so callers always see this exception.
		throw new UnsupportedOperationException(
				"Proxy connection certificate operations are not supported on 8.1 ME platforms");
	}

	@SuppressWarnings("unchecked")
	public List clients() {
		try {
			// The raw List from the handle is returned as is; its element types are not converted.
			return (List) handle.getClass().getMethod("clients").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean exportKey(String alias) {
		try {
			return (Boolean) handle.getClass().getMethod("exportKey", String.class).invoke(handle,
					alias);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean delete(int type) {
		try {
			// The lookup uses Integer.class, so the handle must declare delete(Integer); type is
			// autoboxed. delete(int, String) below follows the same rule.
			return (Boolean) handle.getClass().getMethod("delete", Integer.class)
					.invoke(handle, type);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean delete(String alias, String suiteId) {
		try {
			// Of the overloads taking String, this two-String form matches only a handle method
			// with exactly these two parameters; delete(String) below matches only the
			// single-String form.
			return (Boolean) handle.getClass().getMethod("delete", String.class, String.class)
					.invoke(handle, alias, suiteId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean delete(String alias) {
		try {
			return (Boolean) handle.getClass().getMethod("delete", String.class).invoke(handle,
					alias);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean delete(int type, String alias) {
		try {
			return (Boolean) handle.getClass().getMethod("delete", Integer.class, String.class)
					.invoke(handle, type, alias);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean deleteProxyConnectionCertificate(String alias, int index)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Proxy connection certificate operations are not supported on 8.1 ME platforms");
	}

	@SuppressWarnings("unchecked")
	public List list(String filter) {
		try {
			return (List) handle.getClass().getMethod("list", String.class).invoke(handle, filter);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public List list() {
		try {
			return (List) handle.getClass().getMethod("list").invoke(handle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public List listProxyConnectionCertificates() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Proxy connection certificate operations are not supported on 8.1 ME platforms");
	}

}
