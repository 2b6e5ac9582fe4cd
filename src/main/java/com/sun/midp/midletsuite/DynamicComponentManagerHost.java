package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ManagerFactory;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.main.AMSIOException;

import java.io.IOException;
import java.util.List;

/**
 * Host side of the dynamic component storage; passes the invocations
 * on to the device over the proxy command router.
 */
public class DynamicComponentManagerHost
        implements DynamicComponentStorageInterface {
    /** Swm proxies over the device connectivity with the device proxy */
    private ProxyCommandRouter router;
    /** Used to get all suite ids from the suite manager. */
    private ManagerFactory factory;
    /** Helper instance for the reused implementation of the getSuite methods */
    private DynamicComponentHelper helper;

    /**
     * Construct an instance of the host, ready to communicate with the
     * device over provided proxies.
     */
    public DynamicComponentManagerHost(
            ProxyCommandRouter router, ManagerFactory factory) {
        // The factory is used only by getAllComponentIds, which asks the suite manager directly
        // rather than sending a proxy command.
        this.factory = factory;
        this.router = router;
        helper = new DynamicComponentHelper(this.router);
    }

    /**
     * Returns the component ID, given vendor, name and version, or 0 if not found.
     * @param vendor component  vendor
     * @param name component  name
     * @param version component  version
     *
     * @return component ID or 0 if not found
     */
    public int findComponentId(String vendor, String name, String version[]) {
        // Every failure (router refusal, IOException, no reply) maps to 0, the same value as "not
        // found".
        FindComponentIdCommand command;
        FindComponentIdCommand response;
        command = new FindComponentIdCommand(vendor, name, version);
        try {
            ResponseWaiter waiter = new ResponseWaiter();
            if (!router.sendCommand(command, waiter)) {
                return 0;
            }
            response = (FindComponentIdCommand)waiter.waitForResponse();
        } catch (IOException ioe) {
            return 0;
        }
        return (null != response) ? response.componentId : 0;
    }

    /**
     * Returns <code>true</code> if the suite ID given belongs to a dynamic
     * component.
     * @param suiteID the ID to be tested.
     * @return <code>true</code> iff it belongs to a dynamic component.
     */
    public boolean isDynamicComponentId(int suiteID) {
        // Any failure counts as "not dynamic": an unknown ID, a non-1 status, or a broken
        // connection. AMSIOException is caught here, so it must be an IOException subclass.
        try {
            getComponentInfo(suiteID);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Returns <code>true</code> if the dynamic component ID given belongs to a dynamic
     * common component.
     * @param suiteID the ID to be tested.
     * @return <code>true</code> iff it belongs to a dynamic common component.
     * @exception AMSIOException if dynamic component ID is invalid or if an IOException occurs
     */
    public boolean isCommon(int suiteID) throws AMSIOException {
        return getComponentInfo(suiteID).isCommon;
    }

    /**
     * Get a dynamic component version.
     * @param suiteID ID of a dynamic component
     * @return dynamic component version
     * @exception AMSIOException if dynamic component ID is invalid or if an IOException occurs
     */
    public String getComponentVersion(int suiteID) throws AMSIOException {
        return getComponentInfo(suiteID).version;
    }

    /**
     * Get a dynamic component client string.
     * @param suiteID ID of a dynamic component
     * @return dynamic component client string
     * @exception AMSIOException if dynamic component ID is invalid or if an IOException occurs
     */
    public String getComponentClient(int suiteID) throws AMSIOException {
        return getComponentInfo(suiteID).client;
    }

    /**
     * Shared lookup for the info getters. A missing reply or any status other than 1 becomes a
     * network AMSIOException, so callers can't tell an invalid ID from a link failure.
     */
    private GetComponentInfoCommand getComponentInfo(int suiteId)
            throws AMSIOException {
        try {
            GetComponentInfoCommand command;
            command = new GetComponentInfoCommand(suiteId);
            ResponseWaiter waiter = new ResponseWaiter();
            if (!router.sendCommand(command, waiter)) {
                throw AMSIOException.newNetworkIOException(null); 
            }
            GetComponentInfoCommand response;
            response = (GetComponentInfoCommand)waiter.waitForResponse();
            if (response == null ||
                    response.status != ProxyCommand.STATUS_OK) {
                throw AMSIOException.newNetworkIOException(null);
            }
            return response;
        } catch (AMSIOException ex) {
            throw ex;
        } catch (IOException ioe) {
            throw AMSIOException.newNetworkIOException(null, ioe);
        }
    }

    /**
     * Returns a given dynamic component's properties.
     *
     * @param suiteId suite ID of a library
     *
     * @exception AMSIOException if dynamic component ID is invalid or an error
     * occurs reading the component's properties
     */
    public SuitePropertiesInterface getComponentProperties(final int suiteId)
        throws AMSIOException {
        try {
            GetComponentPropertiesCommand command;
            command = new GetComponentPropertiesCommand(suiteId);
            ResponseWaiter waiter = new ResponseWaiter();
            if (!router.sendCommand(command, waiter)) {
                throw AMSIOException.newNetworkIOException(null); 
            }
            GetComponentPropertiesCommand response;
            response = (GetComponentPropertiesCommand)waiter.waitForResponse();
            if (response == null ||
                    response.status != ProxyCommand.STATUS_OK) {
                throw AMSIOException.newNetworkIOException(null);
            }
            // Captured by the anonymous instance below, which assumes values[i] pairs with
            // properties[i] and that values is at least as long.
            final String[] properties = response.properties;
            final String[] values = response.values;
            return new SuitePropertiesInterface() {
                // Linear search; the first matching name wins when names repeat.
                public String getProperty(String name) {
                    if (name == null) {
                        return null;
                    }
                    for (int i = 0; i < properties.length; i++) {
                        if (name.equals(properties[i])) {
                            return values[i];
                        }
                    }
                    return null;
                }
                public String[] getPropertiesNames() {
                    // Returns a copy so callers can't change the captured array.
                    return properties.clone();
                }
            };
        } catch (AMSIOException ex) {
            throw ex;
        } catch (IOException ioe) {
            throw AMSIOException.newNetworkIOException(null, ioe);
        }
    }

    /**
     * Returns the JAR path for a dynamic component.
     *
     * @param suiteId dynamic component ID
     *
     * @return JAR path, or null if it cannot be obtained
     */
    public String getComponentJarPath(int suiteId) {
        // All errors collapse to null, including a reply with status other than 1.
        try {
            GetComponentInfoCommand command = getComponentInfo(suiteId);
            return command.jarPath;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the list of JAR entry names.
     *
     * @param suiteId suite ID with required JAR file
     *
     * @return list of entry names
     */
    public String[] getComponentJarEntryNames(int suiteId)
            throws AMSIOException {
        try {
            GetComponentJarEntryNamesCommand command;
            command = new GetComponentJarEntryNamesCommand(suiteId);
            ResponseWaiter waiter = new ResponseWaiter();
            if (!router.sendCommand(command, waiter)) {
                throw AMSIOException.newNetworkIOException(null); 
            }
            GetComponentJarEntryNamesCommand response;
            response =
                (GetComponentJarEntryNamesCommand)waiter.waitForResponse();
            if (response == null ||
                    response.status != ProxyCommand.STATUS_OK) {
                throw AMSIOException.newNetworkIOException(null);
            }
            // Returned without copying; it may be null if the device sent none.
            return response.entryNames;
        } catch (AMSIOException ex) {
            throw ex;
        } catch (IOException ioe) {
            throw AMSIOException.newNetworkIOException(null, ioe);
        }
    }

    /**
     * Reserves a new component ID.
     * @return the newly allocated id
     */
    public int createComponentId() throws AMSIOException {
        // Goes through sendReceiveCommand, so the cast is safe only if the device replies with the
        // same command type.
        return ((CreateComponentIdCommand)sendReceiveCommand(
                new CreateComponentIdCommand())).componentId;
    }
 
    /**
     * Gets list of installed liblets required by a suite.
     *
     * @param suiteID Suite ID to obtain liblet info for.
     *
     * @return array of liblet IDs.
     *
     * @exception IllegalArgumentException is thrown if <code>suiteID</code>
     *     is not installed.
     */
    public int[] getSuiteComponentIds(int suiteID)
            throws AMSIOException, IllegalArgumentException {
        try {
            // Only the liblet mode is exposed here. A plain IOException from the helper is
            // wrapped, and IllegalArgumentException passes through.
            return helper.getSuiteComponentIds(suiteID);
        } catch (IOException ex) {
            throw AMSIOException.newNetworkIOException(null, ex);
        }
    }

    /**
     * Gets list all installed liblets or service providers.
     *
     * @return array of liblet IDs.
     *
     * @throws AMSIOException in case of an io failure
     */
    public int[] getAllComponentIds() throws AMSIOException {
        // Lists every LIBRARY suite known to the suite manager instead of asking the device proxy.
        List<Suite> suites = null;
        try {
            suites = factory.getSuiteManager().getSuites(SuiteType.LIBRARY);
        } catch (IOException ex) {
            throw AMSIOException.newNetworkIOException(null, ex);
        }
        // An empty suite list gives an empty array.
        int results[] = new int[suites.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = suites.get(i).suiteId;
        }
        return results;
    }

    /**
     * Changes the list of installed liblets and service providers
     * required by a suite.
     *
     * @param suiteID ID of the suite to change liblet info for
     * @param liblets array of suite IDs to set the suite to use.
     *
     * @exception AMSIOException in case of an io failure
     * @exception IllegalArgumentException is thrown <code>suiteID</code>
     * is not installed, or the liblets does not exist (not installed).
     * @exception MIDletSuiteLockedException if the calling MIDlet suite
     * can't handle this suite because the other suite is in use.
     */
    public void setSuiteComponentIds(int suiteId, int liblets[])
        throws AMSIOException, IllegalArgumentException,
               MIDletSuiteLockedException {
        // liblets must not be null; its length is read below.
        SetSuiteComponentIdsCommand ssci =
            new SetSuiteComponentIdsCommand(suiteId, liblets);
        try {
            ResponseWaiter waiter = new ResponseWaiter();
            if (!router.sendCommand(ssci, waiter)) {
                throw AMSIOException.newNetworkIOException(null); 
            }
            SetSuiteComponentIdsCommand response;
            response = (SetSuiteComponentIdsCommand)waiter.waitForResponse();
            // A missing reply counts as failure only when liblets were given. Clearing to an empty
            // list with no reply counts as success.
            if (response == null && liblets.length > 0) {
                throw new IllegalArgumentException();
            }
            if (response != null && response.status != ProxyCommand.STATUS_OK) {
                // When status is not 1, errorCode picks the exception to throw. Unknown codes fall
                // back to a network error.
                switch (response.errorCode) {
                    case 2:
                        throw new MIDletSuiteLockedException();
                    case 3:
                        throw AMSIOException.newFileIOException(null);
                    case 4:
                        throw AMSIOException.newNetworkIOException(null);
                    case 5:
                        throw new IllegalArgumentException();
                    case 6:
                        // Code 6 maps to the AMS error code 103, with no message and no cause.
                        throw AMSIOException.newException(
                            InstallerErrorCodes.OTHER_ERROR, null, null);
                    default:
                        throw AMSIOException.newNetworkIOException(null);
                }
            }
        } catch (AMSIOException ex) {
            throw ex;
        } catch (IOException ioe) {
            throw AMSIOException.newNetworkIOException(null, ioe);
        }
    }

    /**
     * Cleanup everything related to components that are not used by any suite.
     */
    public void removeAllUnusedComponents() throws AMSIOException {
        sendReceiveCommand(new RemoveAllUnusedComponentsCommand(0));
    }

    /**
     * Generic round trip. Any reply whose status is not 1 becomes an AMSIOException whose message
     * gives the status, or says that no reply came.
     */
    private ProxyCommand sendReceiveCommand(ProxyCommand command) throws AMSIOException {
        try {
            ResponseWaiter waiter = new ResponseWaiter();
            if (!router.sendCommand(command, waiter)) {
                throw AMSIOException.newNetworkIOException(null); 
            }
            ProxyCommand response;
            response = waiter.waitForResponse();
            if (response == null ||
                    ProxyCommand.STATUS_OK != response.status) {
                throw AMSIOException.newNetworkIOException((
                    (response == null ?
                        "device communication failed" : 
                        "device failed with status " + response.status))
                );
            }
            return response;
        } catch (AMSIOException ex) {
            throw ex;
        } catch (IOException ioe) {
            throw AMSIOException.newNetworkIOException(null, ioe);
        }       
    }
}
