package com.oracle.midp.proxy;

import com.oracle.midp.util.HostDownloader;
import com.sun.midp.installer.JadProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class ProxyUtils {
	private static final Logger LOGGER = Logger.getLogger(ProxyUtils.class);

	public static String[] getCredentials(String url) {
		if (!isURLContainsCredentials(url)) {
			return null;
		}
		
		String start = "://";
		String end = "@";
		
		String authElement = url.substring(
				url.indexOf(start) + start.length(),
				url.indexOf(end));

		if (authElement.length() == 0) {
			// No credentials specified
			return null;
		}

		String[] result = new String[2];
		if (authElement.indexOf(':') == -1) {
			// If there is no password specified, then treat the username as the
			// only credential element
			result[0] = authElement;
			result[1] = "";
		} else {
			// Splits at the first ':', so a password may itself contain ':'. For example, "u:a:b"
			// gives user "u" and password "a:b".
			result[0] = authElement.substring(0,
					authElement.indexOf(':'));
			result[1] = authElement.substring(authElement.indexOf(':') + 1);
		}

		return result;
	}
	
	public static boolean isURLContainsCredentials(String url) {
		// Rules out file URLs, and any text without "://" or without '@' before the path.
		if ((url == null) || (url.indexOf("://") == -1) || url.startsWith("file://")
				|| (url.substring(url.indexOf("://") + 3).split("/")[0].indexOf('@') == -1)) {
			return false;
		}
		return true;
	}
	
	public static String removeCredentials(String url) {
		if (!isURLContainsCredentials(url)) {
			return url;
		}
		
		return url.substring(0, url.indexOf("://") + 3) +
	                url.substring(url.indexOf('@') + 1);
	}

	public static String getURLSchema(String url) {
		String schema;
		
		if (url == null) {
			return null;
		}
		
		int i = url.indexOf("://");
		// With no "://", the text counts as a local path, so the scheme is "file".
		if (i == -1) {
			schema = "file";
		} else {
			schema = url.substring(0, i);
		}
		
		return schema;		
	}

	/**
	 * @param source
	 *            source object that should have or is a primitive hash code.
	 * @return either hash code value or zero
	 */
	public static int getSourceHash(Object source) {
		if (source == null) {
			return 0;
		}

		if (! (source instanceof byte[])) {
			return source.hashCode();
		}
		
		// Generate hash code for byte array as source
		byte[] buffer = (byte[]) source;
		
		// Hashes the array's contents, not its identity, so equal byte arrays give equal hashes.
		// The bytes are signed, so values from -128 to 127 are added.
		int hash = 17;
		for (byte value : buffer) {
			hash = 37 * hash + value;
		}

		return hash;
	}

	public static Properties getProperties(String jadURL) throws IOException {
		Properties ret = new Properties();
		
		if (jadURL != null) {
			byte[][] data = HostDownloader.downloadJadAndJar(jadURL);

			// Load information from the jad
			byte[] data_jad = data[0];
			
			JadProperties jadProps = new JadProperties();
			if (data_jad != null) {
				jadProps.load(new ByteArrayInputStream(data_jad));
			}
			
            for (String name : jadProps.getKeys()) {
            	ret.put(name, jadProps.getProperty(name));
            }
            
            // Load information from the jar manifest too
			byte[] data_jar = data[1];
			
			// The JAR must have a manifest. Without one the whole call fails with an IOException,
			// even if the JAD loaded.
			JarInputStream jar = new JarInputStream(new ByteArrayInputStream(data_jar));
			
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
            	throw new IOException("Cannot read manifest");
            }
            
            // The JAD wins: a manifest attribute is copied only when the JAD does not define the
            // same name.
            for (Object key : manifest.getMainAttributes().keySet()) {              
            	String name = key.toString();
            	if (null == jadProps.getProperty(name)) {
            		ret.put(name, manifest.getMainAttributes().getValue(name));
            	}
            }			
		}
		
		return ret;
	}
}
