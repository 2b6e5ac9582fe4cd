package com.sun.midp.installer;

import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

/**
 * Registers newly installed suites.
 */
public interface SuiteRegistratorInterface {
    
    /** This is indicates that the suite is corrupted. */
    public final static int CORRUPTED_SUITE = 9;

    /**
     * Stores information about the new suite.
     *
     * @param data the data of the suit to be stored
     * @param listener the listener for the installation
     *
     * @return unique suiteId
     *
     * @exception InvalidJadException if the requested operation
     *            cannot be performed because the JAD is
     *            invalid (bad format, missing attributes, ...)
     * @exception MIDletSuiteLockedException if this MIDletSuite is
     *   locked, since   it is running or has not exited cleanly
     *   (exit code is still set to not clean).
     * @exception SecurityException if the MIDlet-Name attribute
     *            of the new suite does not match any of the currently
     *            installed suite
     *
     * @see InstallData#suiteId
     */
    public int storeSuite(InstallData data, InstallListener listener)
            throws AMSIOException, InvalidJadException,
                   MIDletSuiteLockedException, SecurityException;

    /**
     * Lets an implementation substitute the listener used during installation.
     * SuiteRegistratorHost returns the given one unchanged.
     */
    InstallListener wrapListener(InstallListener midletListener);
}
