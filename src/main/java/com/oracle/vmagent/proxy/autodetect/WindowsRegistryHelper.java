/*
 * Reads string values, value names and subkey names from the Windows registry by reflectively
 * calling private native methods of java.util.prefs.WindowsPreferences. Each public method opens a
 * key under a root handle, queries it, and closes the handle in a finally block, so no handle
 * outlives the call. Names go in as zero-terminated byte arrays from toByteArray, and results come
 * back the same way and are trimmed by byteArrayToString. The Method objects are looked up once at
 * class initialization; if a lookup fails, every call through that method throws
 * UnsupportedOperationException.
 */
package com.oracle.vmagent.proxy.autodetect;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/*
 * Reads Windows registry entries by reflectively calling the native registry
 * methods of java.util.prefs.WindowsPreferences.
 */
class WindowsRegistryHelper {
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/**
	 * Indexes into the array returned by WindowsRegOpenKey: the handle, where 0 means the key
	 * could not be opened, and an error code.
	 */
	private static final int NATIVE_HANDLE = 0;
	private static final int ERROR_CODE = 1;
	/**
	 * Indexes into the array returned by WindowsRegQueryInfoKey; its error code shares index 1 and
	 * is checked before these values are used.
	 */
	private static final int SUBKEYS_NUMBER = 0;
	private static final int VALUES_NUMBER = 2;
	private static final int MAX_KEY_LENGTH = 3;
	private static final int MAX_VALUE_NAME_LENGTH = 4;
	/**
	 * Access flags for opening a key; getChildren ORs them so one handle can both enumerate
	 * subkeys and query values.
	 */
	private static final int KEY_QUERY_VALUE = 1;
	private static final int KEY_ENUMERATE_SUB_KEYS = 8;

	private static Class WindowsPreferences;

	/**
	 * Declared above the Method fields because static fields initialize in textual order, and
	 * findMethod synchronizes on this object while those fields are being set.
	 */
	private static final Object lock = new Object();

	/**
	 * Returns the decoded value named key under entryPath, or null when the key cannot be opened
	 * or the query returns no data.
	 */
	public static String get(int rootNode, String entryPath, String key) {
		int[] nativeInfo = WindowsRegOpenKey(rootNode, toByteArray(entryPath), KEY_QUERY_VALUE);
		int nativeKeyHandle = nativeInfo[NATIVE_HANDLE];

		if (nativeKeyHandle == 0) {
			return null;
		}

		try {
			Object nativeValue = WindowsRegQueryValueEx(nativeKeyHandle, toByteArray(key));
			return nativeValue == null ? null : toJavaValueString((byte[]) nativeValue);
		} finally {
			WindowsRegCloseKey(nativeKeyHandle);
		}
	}

	/**
	 * Enumerates the value names of the key, not its subkeys. Returns null if the key cannot be
	 * opened or queried, and an empty array when it has no values.
	 */
	public static String[] getKeys(int rootNode, String subNodePath) {
		int[] nativeInfo = WindowsRegOpenKey(rootNode, toByteArray(subNodePath), KEY_QUERY_VALUE);
		int nativeKeyHandle = nativeInfo[NATIVE_HANDLE];
		if (nativeKeyHandle == 0) {
			return null;
		}
		try {
			// Get key info
			int[] objects = WindowsRegQueryInfoKey(nativeKeyHandle);

			if (objects[ERROR_CODE] != 0) {
				return null;
			}

			int maxValueNameLength = objects[MAX_VALUE_NAME_LENGTH];
			int valuesNumber = objects[VALUES_NUMBER];

			if (valuesNumber == 0) {
				return new String[0];
			}

			String[] array = new String[valuesNumber];
			for (int i = 0; i < valuesNumber; i++) {
				// One extra byte is requested for the zero terminator, which byteArrayToString
				// then drops; for example, a longest name of 10 chars asks for 11.
				array[i] = byteArrayToString(WindowsRegEnumValue(nativeKeyHandle, i, maxValueNameLength + 1));

			}

			return array;
		} finally {
			WindowsRegCloseKey(nativeKeyHandle);
		}

	}

	/**
	 * Lists direct subkey names, with the same null and empty-array results as getKeys.
	 */
	public static String[] getChildren(int rootNode, String subNodePath) {
		int[] nativeInfo = WindowsRegOpenKey(rootNode, toByteArray(subNodePath),
				KEY_ENUMERATE_SUB_KEYS | KEY_QUERY_VALUE);
		int nativeKeyHandle = nativeInfo[NATIVE_HANDLE];
		if (nativeKeyHandle == 0) {
			return null;
		}
		try {
			// Get key info
			int[] objects = WindowsRegQueryInfoKey(nativeKeyHandle);

			if (objects[ERROR_CODE] != 0) {
				return null;
			}

			int maxKeyLength = objects[MAX_KEY_LENGTH];
			int subKeysNumber = objects[SUBKEYS_NUMBER];

			if (subKeysNumber == 0) {
				return new String[0];
			}

			String[] array = new String[subKeysNumber];
			for (int i = 0; i < subKeysNumber; i++) {
				array[i] = byteArrayToString(WindowsRegEnumKeyEx(nativeKeyHandle, i, maxKeyLength + 1));
			}
			return array;
		} finally {
			WindowsRegCloseKey(nativeKeyHandle);
		}

	}

	/**
	 * Returns the accessible declared method, or logs the exception and returns null when the
	 * class or method cannot be found.
	 */
	private static Method findMethod(String name, Class[] params) {
		try {
			synchronized (lock) {
				if (WindowsPreferences == null) {
					WindowsPreferences = Class.forName("java.util.prefs.WindowsPreferences");
				}
			}
			Method m = WindowsPreferences.getDeclaredMethod(name, params);
			m.setAccessible(true);
			return m;
		} catch (Exception e) {
			Logger.getLogger(WindowsRegistryHelper.class).error(e);
		}
		return null;
	}

	private static final Method WindowsRegOpenKey = findMethod("WindowsRegOpenKey",
			new Class[] { int.class, byte[].class, int.class });
	private static final Method WindowsRegCloseKey = findMethod("WindowsRegCloseKey", new Class[] { int.class });
	private static final Method WindowsRegQueryValueEx = findMethod("WindowsRegQueryValueEx",
			new Class[] { int.class, byte[].class });
	private static final Method WindowsRegQueryInfoKey = findMethod("WindowsRegQueryInfoKey", new Class[] { int.class });
	private static final Method WindowsRegEnumKeyEx = findMethod("WindowsRegEnumKeyEx",
			new Class[] { int.class, int.class, int.class });
	private static final Method WindowsRegEnumValue = findMethod("WindowsRegEnumValue",
			new Class[] { int.class, int.class, int.class });

	/**
	 * Each wrapper boxes its ints and invokes the static native method with a null receiver. Any
	 * failure, including a null Method left by findMethod, becomes an
	 * UnsupportedOperationException that carries only the message.
	 */
	private static int[] WindowsRegOpenKey(int mainKey, byte[] subKey, int createAccess) {
		try {
			return (int[]) WindowsRegOpenKey.invoke(null, new Integer(mainKey), subKey, new Integer(createAccess));
		} catch (Exception e) {

			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
	}

	private static int WindowsRegCloseKey(int nativeKeyHandle) {
		try {
			return (Integer) WindowsRegCloseKey.invoke(null, new Integer(nativeKeyHandle));

		} catch (Exception e) {

			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}

	}

	private static byte[] WindowsRegQueryValueEx(int nativeKeyHandle, byte[] valName) {
		try {
			return (byte[]) WindowsRegQueryValueEx.invoke(null, new Integer(nativeKeyHandle), valName);

		} catch (Exception e) {

			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
	}

	private static int[] WindowsRegQueryInfoKey(int nativeKeyHandle) {
		try {
			return (int[]) WindowsRegQueryInfoKey.invoke(null, new Integer(nativeKeyHandle));

		} catch (Exception e) {

			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
	}

	private static byte[] WindowsRegEnumKeyEx(int nativeKeyHandle, int subkeyIndex, int maxKeyLength) {
		try {
			return (byte[]) WindowsRegEnumKeyEx.invoke(null, new Integer(nativeKeyHandle), new Integer(subkeyIndex),
					new Integer(maxKeyLength));

		} catch (Exception e) {
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
	}

	private static byte[] WindowsRegEnumValue(int nativeKeyHandle, int valueIndex, int maxValueNameLength) {
		try {
			return (byte[]) WindowsRegEnumValue.invoke(null, new Integer(nativeKeyHandle), new Integer(valueIndex),
					new Integer(maxValueNameLength));

		} catch (Exception e) {
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Converts a zero-terminated registry value to a Java string. / is used as
	 * escape character: /uhhhh (exactly 4 hex digits) stands for that character,
	 * /X for the upper-case letter X and // for a backslash. A backslash is
	 * converted to /. Conversion stops at a truncated /u escape.
	 * 
	 * @param in byte array to be converted
	 * @return the decoded string
	 */
	private static String toJavaValueString(byte[] in) {
		// Example: a/Bc//d yields aBc\d. For /u0041, the four hex digits give 'A' and i advances
		// by 5, so the loop's i++ lands just past the escape.
		String str = byteArrayToString(in);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c;
			// A / followed by anything other than u, an upper-case letter or another /, or at the
			// very end, is kept as is.
			if ((c = str.charAt(i)) == '/') {
				char next = ' ';
				if (str.length() > i + 1 && (next = str.charAt(i + 1)) == 'u') {
					if (str.length() < i + 6) {
						break;
					}
					c = (char) Integer.parseInt(str.substring(i + 2, i + 6), 16);
					i += 5;
				} else if (str.length() > i + 1 && str.charAt(i + 1) >= 'A' && next <= 'Z') {
					c = next;
					i++;
				} else if (str.length() > i + 1 && next == '/') {
					c = '\\';
					i++;
				}
			} else if (c == '\\') {
				c = '/';
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Converts String to byte[]. Used to convert names of nodes and their keys to
	 * form acceptable by Windows.
	 */
	private static byte[] toByteArray(String str) {
		// Each char is narrowed to its low 8 bits, so only single-byte characters survive intact;
		// the extra slot holds the terminator, so "abc" becomes 4 bytes.
		byte[] result = new byte[str.length() + 1];
		for (int i = 0; i < str.length(); i++) {
			result[i] = (byte) str.charAt(i);
		}

		result[str.length()] = 0;
		return result;
	}

	/**
	 * Converts array of byte representing sequence of chars terminated with 0 to
	 * the String.
	 */
	private static String byteArrayToString(byte[] array) {
		// Drops the last byte as the terminator and decodes the rest with the platform default
		// charset. Null passes through; an empty array gives length -1, and the constructor
		// throws.
		return array == null ? null : new String(array, 0, array.length - 1);
	}

}
