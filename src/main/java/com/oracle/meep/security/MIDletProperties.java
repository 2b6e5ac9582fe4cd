/*
 * Read access to named MIDlet properties, their names, and JAD presence.
 */
package com.oracle.meep.security;

public interface MIDletProperties {
    public String getProperty(String key);
    public boolean isJADPresent();
    public String[] getPropertiesNames();
}
