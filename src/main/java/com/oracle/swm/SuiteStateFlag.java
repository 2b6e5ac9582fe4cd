package com.oracle.swm;

/**
 * Suite state check requests.
 *
 */
public enum SuiteStateFlag {
    /**
     * Flags accepted by Suite.isSuiteState and setSuiteState.
     */
    ENABLED,
    HIDDEN,
    AVAILABLE,
    REMOVE_DENIED,
    UPDATE_DENIED,
    PREINSTALLED,
    SYSTEM;
}
