package com.sun.midp.installer;

import java.util.Vector;

/**
 * The interface to define required method that an install state should
 * provide.
 *
 */
public interface InstallState {

    /**
     * Read-only view of an installation in progress that listeners and callers receive.
     */
    String[] getAppPropertiesNames();

    String getAppProperty(String key);

    String getCurrentUrl();

    String getDownloadUrl();

    String getJadUrl();

    String getJarUrl();

    String getAppVendor();

    String getAppName();

    String getAppVersion();

    String getAppDesc();

    String[] getAuthPath();

    /**
     * IDs of the LIBlets that will be installed with this suite; the array may hold 0 for entries
     * that had no dependency.
     */
    int[] getToBeInstalledLIBletsIDs();

    String getSuiteName();

    int getJarSize();

    int getExpectedResourceSize();

    boolean isComponentState();

    /**
     * Return the id that the MIDlet suite will have.
     *
     * @return the id that will be assigned to the MIDlet suite
     */
    int getID();

    int getStateID();

    int getMIDletId(String suiteName);

    InvalidJadException getLastException();

    void setUsername(String username);

    void setPassword(String password);

    void setAutostartDisabled(boolean autostartDisabled);
    
    boolean isAutostartDisabled();

    void setProxyUsername(String username);

    void setProxyPassword(String password);

    void setServiceProvidersIds(int[] serviceProvidersIds);

    void setServiceProvidersCnt(int serviceProvidersCnt);

    Vector<Integer> getKnownCertChains();

    String[] getImportedServiceNames();

    String[] getContainedServiceNames();
}
