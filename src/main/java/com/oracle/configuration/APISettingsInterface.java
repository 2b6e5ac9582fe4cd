package com.oracle.configuration;

import com.sun.midp.installer.UsedComponents;
import com.sun.midp.installer.Version;
import com.sun.midp.main.AMSIOException;

/**
 * Common interface of API settings manager for host and embedded environments.
 */
public interface APISettingsInterface {

	/**
	 *Retrieves the version of given standard API.
	 */
	public Version getStandardAPIVersion(String	apiName);

	/**
	 * Check if a MEEP implementation exists for the given API.
	 */
	public boolean hasMeepAPI(String apiName);
	
	/**
	 *Retrieves the version of given proprietary API.
	 */
	public Version getProprietaryAPIVersion(String apiName);

	/** returns maximum number of components per suite */
	public int getMaxComponentPerSuite() throws AMSIOException;

	/** returns internal storage ID */
	public int getInternalStorageID() throws AMSIOException;

	/** returns supported IP version */
	public short getSupportedIpVersion() throws AMSIOException;

	/**
	 * Command to get used app components information
	 * 
	 * @return UsedComponents
	 */
	public UsedComponents getUsedComponents() throws AMSIOException;

}
