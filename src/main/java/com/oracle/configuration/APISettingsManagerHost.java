/*
 * Answers API-settings queries on the host by sending proxy commands through the router to the
 * device and blocking on a ResponseWaiter for each reply. Version lookups all go through
 * getVersion, which sends one request per call and turns any failure into null. The three numeric
 * getters share one GetAPISettingsConstantsCommand reply cached in constants, and the
 * used-components reply is cached the same way. Both cached paths report failures as network
 * AMSIOException instead of null.
 */
package com.oracle.configuration;

import com.oracle.configuration.commands.GetAPISettingsConstantsCommand;
import com.oracle.configuration.commands.GetAPIVersionCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.installer.GetUsedComponentsCommand;
import com.sun.midp.installer.UsedComponents;
import com.sun.midp.installer.Version;
import com.sun.midp.main.AMSIOException;

import java.io.IOException;

/*
 * Implementation of the APISettingsInterface interface for the host side.
 */
public final class APISettingsManagerHost implements APISettingsInterface {

	/** Cached response to the GetAPISettingsConstantsCommand command */
	private GetAPISettingsConstantsCommand constants;

	/** Command router to communicate with the device */
	private ProxyCommandRouter router;
	
	/** Cache of used components */
	private UsedComponents usedComponents = null;

	/**
	 * The router must be non-null, since every query dereferences it.
	 */
	public APISettingsManagerHost(ProxyCommandRouter r) {
		router = r;
	}

	public Version getStandardAPIVersion(String apiName) {
		return getVersion(apiName, false, false);
	}

	public boolean hasMeepAPI(String apiName) {
		// Any version string from the device counts as present, so a reply whose versionString is
		// null gives false.
		return getVersion(apiName, false, true) != null;
	}
	
	public Version getProprietaryAPIVersion(String apiName) {
		return getVersion(apiName, true, false);
	}
	
	/**
	 * The flags go into the request as they are: getStandardAPIVersion sends both false,
	 * getProprietaryAPIVersion sets isProprietary and hasMeepAPI sets isMeep.
	 */
	private Version getVersion(String apiName, boolean isProprietary, boolean isMeep) {
		GetAPIVersionCommand request =
				new GetAPIVersionCommand(apiName, isProprietary, isMeep);
		ResponseWaiter waiter = new ResponseWaiter();

		GetAPIVersionCommand response = null;
		try {
		    // A false return means the request was not dispatched, so the method returns without
		    // waiting.
		    if (!router.sendCommand(request, waiter)) {
                return null;
            }
		    // Blocks until the reply arrives; an IOException here also gives null.
		    response = (GetAPIVersionCommand) waiter.waitForResponse();
		} catch (IOException e) {
		    return null;
		}
		// A missing reply and a reply without a version string both give null; otherwise the
		// string is parsed by Version.createFromString.
		return (response == null || response.versionString == null)
				? null
				: Version.createFromString(response.versionString);
	}

	public int getMaxComponentPerSuite() throws AMSIOException {
		return getConstants().maxComponentPerSuite;
	}

	public int getInternalStorageID() throws AMSIOException {
		return getConstants().internalStorageId;
	}

	public short getSupportedIpVersion() throws AMSIOException {
		return getConstants().supportedIpVersion;
	}

	/**
	 * Sends the request only while constants is null and reuses the stored reply afterwards, so
	 * the three getters cost one round trip; the status check runs on every call, after the cache
	 * step.
	 */
	private GetAPISettingsConstantsCommand getConstants() throws AMSIOException {
	    try {
		    if (constants == null) {
	            GetAPISettingsConstantsCommand request =
	            		new GetAPISettingsConstantsCommand();
	            ResponseWaiter waiter = new ResponseWaiter();
	            // On transport failure constants stays null, so the next call tries again.
	            if (!router.sendCommand(request, waiter)) {
                    throw AMSIOException.newNetworkIOException("Transport failure");
                }
	            constants = (GetAPISettingsConstantsCommand) waiter.waitForResponse();
		    }
	            
	    	if (ProxyCommand.STATUS_OK != constants.status)
	    	    throw AMSIOException.newNetworkIOException("Device side failed");

            return constants;
	    } catch(IOException e) {
	        // IOException from sending or waiting is wrapped with the cause kept.
	        throw AMSIOException.newNetworkIOException(null, e);
	    }
	}

	/**
	 * Command to get used app components information
	 * @return UsedComponents
	 */
	public synchronized UsedComponents getUsedComponents() throws AMSIOException {
	    try {
    		// The method is synchronized, so calls made before the cache is filled run one at a
    		// time and later ones find the stored result.
    		if (usedComponents == null) {
    		    GetUsedComponentsCommand request =
    		    		new GetUsedComponentsCommand();
    		    GetUsedComponentsCommand response = null;
    			ResponseWaiter waiter = new ResponseWaiter();
    			if (!router.sendCommand(request, waiter)) {
    	            throw AMSIOException.newNetworkIOException("Transport failure");
                }

    			try {
                    response = (GetUsedComponentsCommand) waiter.waitForResponse();
                } catch (IOException e) {
                    throw AMSIOException.newNetworkIOException(null, e);
                }
    			
    			// A missing reply and a non-OK status both leave the cache empty, so the next call
    			// asks again.
    			if (null == response || ProxyCommand.STATUS_OK != response.status){
    				throw AMSIOException.newNetworkIOException("Transport failure");
    			}
    			usedComponents = response.usedComponents;
    		}
    		return usedComponents;
	    } catch (AMSIOException e) {
	        throw e;
	    } catch (IOException e) {
	        throw AMSIOException.newNetworkIOException(null, e);
	    }
	}

}
