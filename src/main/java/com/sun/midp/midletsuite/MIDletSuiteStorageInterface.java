package com.sun.midp.midletsuite;

import com.sun.midp.installer.InvalidJadException;

import java.io.IOException;

/**
 * This class provides information about MIDlet Suites stored in the system.
 *
 * @see com.sun.midp.midletsuite.MIDletSuiteStorageManagerHost
 */
public interface MIDletSuiteStorageInterface {

    /**
     * Get the suiteData information for the specified vendor and name.
     *
     * @param vendor Midlet vendor
     * @param name Midlet name
     *
     * @return suiteData information for the specified midlet not including
     * MIDlet settings, or null
     *
     * @exception MIDletSuiteLockedException is thrown
     *      if the suite is locked by another application
     * @exception MIDletSuiteCorruptedException is thrown if the MIDlet data
     *      is corrupted
     * @exception InvalidJadException is thrown if the jad is invalid
     */
    MIDletSuiteData getMIDletData(String vendor, String name)
        throws MIDletSuiteLockedException, MIDletSuiteCorruptedException,
               InvalidJadException;

    /**
     * Return an array a integers identifying the suite ID's stored
     * in the suite storage.
     *
     * @return int[] containing ID's of all of the suites
     * @throws IOException if there is an error retrieving any
     *      information
     */
    int[] getAllMidletIds() throws IOException;

    /**
     * Remove a MIDlet suite from storage including its class, property and
     * resource files.
     *
     * @param id ID of the MIDlet suite to be removed
     *
     * @exception IOException if the suite does not exist or is corrupted
     * @exception MIDletSuiteLockedException is thrown
     *            if the suite to be removed is locked by running application
     */
    void remove(int id) throws MIDletSuiteLockedException, IOException;


    /**
     * Create and return a new unique suiteID.
     *
     * @return a new suiteID that is guaranteed to be unique among all of
     *         the suiteID's in use
     * @throws IOException if the storage is corrupted, or the number of
     *         suiteID's has been exhausted
     */
    int createSuiteID() throws IOException;
 
}
