package com.sun.midp.midletsuite;

/**
 * Read access to the properties of a suite or dynamic component.
 */
public interface SuitePropertiesInterface {
    /**
     * Gets a property of the suite.
     *
     * @param key name of the property
     * @return the value, or null if the property is not set
     */
    String getProperty(String key);

    /**
     * Gets the names of all properties of the suite.
     *
     * @return array of property names
     */
    String[] getPropertiesNames();
}
