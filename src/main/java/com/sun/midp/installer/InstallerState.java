package com.sun.midp.installer;

import com.oracle.meep.security.MIDletProperties;
import com.sun.midp.main.SuitePropertiesUtils;
import com.sun.midp.midletsuite.InstallInfo;
import com.sun.midp.midletsuite.SuitePropertiesInterface;

import java.util.Vector;

/**
 * Minimal implementation of {@link InstallState}.
 */
public class InstallerState implements InstallState,
        MIDletProperties, SuitePropertiesInterface {

    // -------------------------------------------------------------------
    // Protected instance variables associated with the AMS State
    // -------------------------------------------------------------------

    /** Install info of the suite being installed. */
    private final InstallInfo info;

    /** Storage id application is stored in. */
    protected int storageId;

    /** The midlet-name to use in push. */
    protected String client;

    /** Used to signal install progress is received. */
    protected InstallListener listener;

    /** What the next operation should be. */
    protected int nextStep;

    /** Natural internal flag to stop installation. */
    protected boolean stopInstallation;

    /** If we should ignore a cancel when it is requested. */
    protected boolean ignoreCancel;

    /** Set for the user an invalidJadException. */
    protected InvalidJadException exception;

    /** true if we should try to remove rms if it exists already. */
    protected boolean ignorePreviousVersion;

    /** Do not detect the lock while updating jar file. */
    protected boolean ignoreUpdateLock;

    /** Whether RMS should be removed when remove JAR. */
    protected boolean removeRMS;
    /**
     * Reported by isJADPresent.
     */
    protected boolean hasDescriptor;

    /**
     * Current contents of the jad file.
     * Contains null if the file does not exist.
     */
    protected byte[] jad;

    /**
     * Encoding used to translate original JAD from octet array
     * to String. Contains null if the file does not exist.
     */
    protected String jadEncoding;

    /** The properties in the jad. */
    protected JadProperties jadProps;

    /** The properties from the jar. */
    protected JadProperties jarProps;

    /** The username for all MIDP Authentication methods. */
    protected String username;

    /** Auto-start bundled applications flag. */
    protected boolean autostartDisabled;

    /** The password for all MIDP Authentication methods. */
    protected String password;

    /** The username for all MIDP Http Proxy Authentication methods. */
    protected String proxyUsername;

    /** The password for all MIDP Http Proxy Authentication methods. */
    protected String proxyPassword;

    /** Signal that the begin tranfer for rms file finished. */
    protected int beginTransferDataStatus;

    /** Status of the current transfer. */
    protected int transferStatus;

    /** Current contents of MANIFEST.MF file. */
    protected byte[] manifest;

    /** The file system root the suite will be installed to. */
    protected String storageRoot;

    /** true if there is already a suite installed with the same id. */
    protected boolean isPreviousVersion;

    /** If an upgrade, the previous version's midlet-name to use in push. */
    protected String previousClient;

    /** Indicates whether suite is an FX suite or not. */
    protected boolean isFxSuite;

    /** message to provider after installing OTA notification */
    protected String otaInstallMessage = null;

    /**
     * Contains sum of expected resource sizes:
     * JAD or JAR file, JAR file for liblet, services JARs.
     */
    protected int expectedResourceSize;

    /**
     * Constructor. Sets basic install info.
     *
     * @param info Install info used during installation.
     */
    protected InstallerState(InstallInfo info) {
        // Must not be null: the ID, URL, size and LIBlet getters all dereference it.
        this.info = info;
    }
    
    /**
     * Get the unique identifier this suite was assigned when added to the
     * AMS registry.
     *
     * @return suite ID; a.k.a. the internal ID
     */
    @Override
    public int getID() {
        return info.getID();
    }

    /**
     * Obtains application properties names.
     *
     * @return application properties names
     */
    @Override
    public String[] getAppPropertiesNames() {
        // The JAD's names, or the manifest's when there is no JAD. The clone gives the caller its
        // own array, so changes to it cannot reach the properties.
        return (jadProps != null ? jadProps : jarProps).getKeys().clone();
    }

    /**
     * Gets the single property value, looking in the JAD first
     * and then in the JAR manifest.
     *
     * @param name the property name
     *
     * @return property value, or <code>null</code>
     *         if the property is not set
     */
    @Override
    public String getAppProperty(String name) {
        // JAD values take precedence over the JAR manifest. Either property set may still be null,
        // and then it is skipped.
        String value;
        value = (jadProps == null) ? null : jadProps.getProperty(name);

        if (value == null) {
            value = (jarProps == null) ? null : jarProps.getProperty(name);
        }

        return value;
    }

    @Override
    public int[] getToBeInstalledLIBletsIDs() {
        return null;
    }

    /**
     * Steps below 7 use the download URL, step 8 has none, and every other step from 7 up uses the
     * JAR URL.
     */
    @Override
    public String getCurrentUrl() {
        // steps from 7 on work with the JAR; step 8 has no URL
        return (nextStep >= 7) ?
                (nextStep == 8) ?
                null : getJarUrl() : getDownloadUrl();
    }

    @Override
    public String getProperty(String key) {
        return getAppProperty(key);
    }

    /**
     * Both service provider setters ignore their arguments.
     */
    @Override
    public void setServiceProvidersIds(int[] providerIds) {
    }

    @Override
    public void setServiceProvidersCnt(int count) {
    }

    @Override
    public boolean isJADPresent() {
        return hasDescriptor;
    }

    @Override
    public String[] getPropertiesNames() {
        return getAppPropertiesNames();
    }

    @Override
    public Vector<Integer> getKnownCertChains() {
      return null;
    }

    /**
     * Empty arrays rather than null, so callers can iterate without a null check.
     */
    @Override
    public String[] getImportedServiceNames() {
        return new String[0];
    }

    @Override
    public String[] getContainedServiceNames() {
        return new String[0];
    }

    @Override
    public InvalidJadException getLastException() {
        return exception;
    }

    @Override
    public String getSuiteName() {
        return null;
    }

    @Override
    public int getMIDletId(String entryClass) {
        return 0;
    }

    /**
     * Based on hashCode(), so the ID follows this object rather than the suite it describes.
     */
    @Override
    public int getStateID() {
        return hashCode();
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setAutostartDisabled(boolean autostartDisabled) {
        this.autostartDisabled = autostartDisabled;
    }

    @Override
    public boolean isAutostartDisabled() {
        return autostartDisabled;
    }

    @Override
    public void setProxyUsername(String username) {
        this.proxyUsername = username;
    }

    @Override
    public void setProxyPassword(String password) {
        this.proxyPassword = password;
    }

    @Override
    public String getAppVendor() {
        return getAppProperty(SuitePropertiesUtils.getVendorPropName(info.isLIBlet()));
    }

    @Override
    public String getAppName() {
        return SuitePropertiesUtils.getComponentDisplayName(this, info.isLIBlet());
    }

    @Override
    public String getAppVersion() {
        return getAppProperty(SuitePropertiesUtils.getVersionPropName(info.isLIBlet()));
    }

    @Override
    public String getAppDesc() {
        return SuitePropertiesUtils.getLocalizedProperty(this,
                SuitePropertiesUtils.getDescPropName(info.isLIBlet()));
    }

    @Override
    public String getJarUrl() {
        return info.getJarUrl();
    }

    @Override
    public String getJadUrl() {
        return info.getJadUrl();
    }

    @Override
    public String getDownloadUrl() {
        return info.getDownloadUrl();
    }

    /**
     * Combined suite and LIBlet JAR size in kilobytes, rounded up: 0 bytes gives 0, 1 to 1024 give
     * 1, and 1025 gives 2.
     */
    @Override
    public int getJarSize() {
        return (info.getExpectedJarSize() +
                info.getExpectedLibletJarSize() + 1023) / 1024;
    }

    @Override
    public String[] getAuthPath() {
        return info.getAuthPath();
    }

    @Override
    public boolean isComponentState() {
        return info.isLIBlet();
    }

    @Override
    public int getExpectedResourceSize() {
        // Whole kilobytes plus one, so any non-negative size gives at least 1. Example: 0 gives 1,
        // 1023 gives 1, 1024 gives 2. InstallationStatus uses this as its step count and divides
        // by it.
        return expectedResourceSize / 1024 + 1;
    }
}
