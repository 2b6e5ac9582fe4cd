package com.oracle.swm;

/**
 * Suite lifecycle state.
 *
 */
public enum SuiteState {

    /**
     * Suite installation started.
     */
    INSTALLING,

    /**
     * Suite installed successfully.
     */
    INSTALLED,
    
    /**
     * Suite not installed.
     */
    REMOVED,

    /**
     * Suite installation failed.
     */
    INSTALLATION_FAILED;
}
