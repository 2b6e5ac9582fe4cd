package com.oracle.swm;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * An interface to repository of Suites.
 */
public interface SuiteManager {

    /**
     * Gets a <code>Suite Installer</code> for the given URL.
     *
     * @param url location of the suite to install
     * @param forceInstall whether installation is forced
     * @param initState initial state of the suite
     * @param isTrustedSuite whether the suite is trusted
     * @return a <code>Suite Installer</code>
     * @throws IllegalArgumentException if parameters are invalid
     */
    public SuiteInstaller getSuiteInstaller(String url, boolean forceInstall,
                                            SuiteStateFlag initState, boolean isTrustedSuite)
        throws IllegalArgumentException;
    
    /**
     * Gets a <code>Suite Installer</code> for the given descriptor data.
     *
     * @param jad buffer with the suite descriptor
     * @param off offset of the descriptor in the buffer
     * @param len length of the descriptor
     * @param forceInstall whether installation is forced
     * @param initState initial state of the suite
     * @return a <code>Suite Installer</code>
     * @throws IllegalArgumentException if parameters are invalid
     */
    public SuiteInstaller getSuiteInstaller(byte [] jad, int off, int len,
                                            boolean forceInstall, SuiteStateFlag initState)
        throws IllegalArgumentException;
    
    /**
     * Gets a <code>Suite</code> by vendor and name.
     *
     * @param vendor name of vendor
     * @param name name of Suite requested
     * @return a Suite or <code>null</code>
     * @throws IOException on a communication failure
     */
    public Suite getSuite(String vendor, String name) throws IOException;
    
    /**
     * Gets a list of <code>Suite</code>s by type.
     *
     * @return a list of suites
     * @throws IOException on a communication failure
     */
    public List<Suite> getSuites(SuiteType suiteType) throws IOException;
    
    /**
     * Retrieves suites required by the <code>Suite</code>.
     *
     * @param suite Suite whose suite requirements are identified
     * @return iterator over suites
     * @exception IOException on a communication failure
     */
    public Iterator<Suite> getDependencies(Suite suite) throws IOException;
    
    /**
     * Add a listener for changes to the suite state.
     *
     * @param listener a reference to the SuiteListener requesting updates
     */
    public void addSuiteListener(SuiteListener listener);
    
    /**
     * Remove a listener for changes to the suite state.
     *
     * @param listener a reference to the SuiteListener that was
     * added earlier with addSuiteListener().
     */
    public void removeSuiteListener(SuiteListener listener);
    
    /**
     * Removes a Suite from the repository.
     *
     * @param suite already instantiated Suite to remove
     * @param fForceDelete <code>true</code> to remove this Suite
     *			       regardless of its remove access flag
     * @exception IOException if an abnormal condition prevents the removal
     *				   from taking place
     * @exception SuiteLockedException if the Suite is locked and
     * cannot be removed.
     * @exception SuiteNotFoundException if suite is not
     *				 found
     */
    public void removeSuite(Suite suite, boolean fForceDelete)
        throws IOException, SuiteLockedException, SuiteNotFoundException;
       
}
