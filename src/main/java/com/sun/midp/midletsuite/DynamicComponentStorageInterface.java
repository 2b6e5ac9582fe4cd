package com.sun.midp.midletsuite;

import com.sun.midp.main.AMSIOException;

/**
 * Main class for storing all dynamic component information in use.
 */
public interface DynamicComponentStorageInterface {
    /**
     * Returns the component ID, given vendor, name and version, or 0 if not found.
     */
    public int findComponentId(String vendor, String name, String version[]);

    /**
     * Returns <code>true</code> if the suite ID given belongs to a dynamic
     * component.
     */
    public boolean isDynamicComponentId(int suiteID);

    /**
     * Get a dynamic component version.
     *
     * @param suiteID ID of a dynamic component
     *
     * @return dynamic component version
     *
     * @exception AMSIOException if dynamic component ID is invalid
     */
    public String getComponentVersion(int suiteID) throws AMSIOException;

    /**
     * Get a dynamic component client string.
     *
     * @param suiteID ID of a dynamic component
     *
     * @return dynamic component client string
     *
     * @exception AMSIOException if dynamic component ID is invalid
     */
    public String getComponentClient(int suiteID) throws AMSIOException;

    /**
     * Returns a given dynamic component's properties.
     *
     * @param suiteId suite ID of a library
     *
     * @exception AMSIOException if dynamic component ID is invalid or an error
     * occurs reading the component's properties
     */
    public SuitePropertiesInterface getComponentProperties(final int suiteId)
        throws AMSIOException;

    /**
     * Gets array of installed liblets required by a suite.
     *
     * @param suiteID Suite ID to obtain liblet info for.
     *
     * @return liblets installed array of suite IDs.
     *
     * @exception IllegalArgumentException is thrown if <code>suiteID</code>
     * is not installed.
     */
    public int[] getSuiteComponentIds(int suiteID)
            throws AMSIOException, IllegalArgumentException;

    /**
     * Gets list all installed liblets or service providers.
     *
     * @return array of liblet IDs.
     * @throws AMSIOException in case of an io failure
     */
    public int[] getAllComponentIds() throws AMSIOException;

    /**
     * Changes the list of liblets current suite requires to execute.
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
    public void setSuiteComponentIds(int suiteID, int liblets[])
        throws AMSIOException, IllegalArgumentException,
               MIDletSuiteLockedException;

    /**
     * Checks if a component is common.
     *
     * @param suiteID ID of suite to check
     *
     * @return true if the component is common
     *
     * @exception AMSIOException if dynamic component ID is invalid
     */
    public boolean isCommon(int suiteID)  throws AMSIOException;

    /**
     * Returns the JAR path for the dynamic component.
     *
     * @param suiteId dynamic component ID
     *
     * @return JAR path of the dynamic component
     */
    public String getComponentJarPath(int suiteId);

    /**
     * Returns the list of JAR entry names.
     *
     * @param suiteId suite ID with required JAR file
     *
     * @return list of entry names
     */
    public String[] getComponentJarEntryNames(int suiteId)
            throws AMSIOException;

    /**
     * Reserves a new component ID.
     * @return the newly allocated id
     */
    public int createComponentId() throws AMSIOException;

    /**
     * Cleanup everything related to components that are not used by any suite.
     */
    public void removeAllUnusedComponents() throws AMSIOException;
}
