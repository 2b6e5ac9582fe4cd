package com.sun.midp.midletsuite;

/**
 * Information about the suite or LIBlet being installed, gathered by the installer and handed to
 * the storage.
 */
public class InstallInfo {
    /**
     * Data shared with the storage that is not read through getters.
     */
    public static class CommonInfo {
        /** IDs of the known certificate chains */
        public int[] knownCertChains = new int[0];
        /** Number of service providers bound to the suite */
        public int serviceProvidersCnt;
        /** IDs of the service providers bound to the suite */
        public int[] serviceProvidersIds = new int[0];
        /** Whether the suite is temporary */
        public boolean temporary;
    }

    /**
     * One instance for the whole life of this object. commonInfo() returns it, so changes made
     * through the setters reach the storage.
     */
    private final CommonInfo commonInfo = new CommonInfo();

    private int id;
    private String jadUrl;
    private String jarUrl;
    private String jarFilename;
    private String suiteName;
    private String suiteVendor;
    private String suiteVersion;
    private String client;
    private int expectedJarSize;
    private int expectedLibletJarSize;
    private String[] importedServiceNames;
    /**
     * These arrays start empty rather than null, so their lengths can be read before any setter
     * runs. importedServiceNames stays null until it is set.
     */
    private String[] containedServiceNames = new String[0];
    private int[] containedServiceProvidersLen = new int[0];
    private String[] serviceProviderClasses = new String[0];
    private String downloadLocation;
    private boolean isLIBlet;
    private boolean trusted;
    private boolean isDependency;
    /** IDs of the components the suite uses; the first componentCnt entries are valid */
    private int[] componentIds = new int[0];
    /**
     * This may be smaller than componentIds.length. Only the first componentCnt IDs count.
     */
    private int componentCnt;

    /**
     * Constructor.
     *
     * @param id ID of the suite
     */
    public InstallInfo(int id) {
        // The other fields keep Java defaults: null strings, 0 sizes, false flags, empty arrays
        // where initialized.
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getJadUrl() {
        return jadUrl;
    }

    public void setJadUrl(String jadUrl) {
        this.jadUrl = jadUrl;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    public void setJarUrl(String jarUrl) {
        this.jarUrl = jarUrl;
    }

    /**
     * Gets the URL the suite was downloaded from.
     *
     * @return the JAD URL, or the JAR URL when there is no JAD
     */
    public String getDownloadUrl() {
        // With no JAD, as in a JAR-only install, the JAR URL is returned. This is null when
        // neither is set.
        return jadUrl != null ? jadUrl : jarUrl;
    }

    public String getJarFilename() {
        return jarFilename;
    }

    public void setJarFilename(String jarFilename) {
        this.jarFilename = jarFilename;
    }

    public String getSuiteName() {
        return suiteName;
    }

    public void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }

    /**
     * Gets the name to show for the suite.
     *
     * @return the suite name
     */
    public String getDisplayName() {
        return suiteName;
    }

    public String getSuiteVendor() {
        return suiteVendor;
    }

    public void setSuiteVendor(String suiteVendor) {
        this.suiteVendor = suiteVendor;
    }

    public String getSuiteVersion() {
        return suiteVersion;
    }

    public void setSuiteVersion(String suiteVersion) {
        this.suiteVersion = suiteVersion;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public int getExpectedJarSize() {
        return expectedJarSize;
    }

    public void setExpectedJarSize(int expectedJarSize) {
        this.expectedJarSize = expectedJarSize;
    }

    public int getExpectedLibletJarSize() {
        return expectedLibletJarSize;
    }

    public void setExpectedLibletJarSize(int expectedLibletJarSize) {
        this.expectedLibletJarSize = expectedLibletJarSize;
    }

    /**
     * Gets the names of the services the suite imports.
     *
     * @return the names, or null if none were recorded
     */
    public String[] getImportedServiceNames() {
        return importedServiceNames;
    }

    public void setImportedServiceNames(String[] importedServiceNames) {
        this.importedServiceNames = importedServiceNames;
    }

    public String[] getContainedServiceNames() {
        return containedServiceNames;
    }

    public void setContainedServiceNames(String[] containedServiceNames) {
        this.containedServiceNames = containedServiceNames;
    }

    /**
     * Gets the number of provider classes of each contained service, in the order of
     * getContainedServiceNames.
     *
     * @return the numbers of providers
     */
    public int[] getContainedServiceProvidersLen() {
        return containedServiceProvidersLen;
    }

    public void setContainedServiceProvidersLen(int[] containedServiceProvidersLen) {
        // This array must stay in step with the contained service names and the provider classes.
        // The setters do not check it. Example: names {"A", "B"} with lengths {2, 1} means classes
        // {a1, a2, b1}.
        this.containedServiceProvidersLen = containedServiceProvidersLen;
    }

    /**
     * Gets the provider classes of all contained services, one service after another.
     *
     * @return the provider class names
     */
    public String[] getServiceProviderClasses() {
        return serviceProviderClasses;
    }

    public void setServiceProviderClasses(String[] serviceProviderClasses) {
        this.serviceProviderClasses = serviceProviderClasses;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public boolean isLIBlet() {
        return isLIBlet;
    }

    /**
     * This setter shares its name with the getter and takes the new value.
     */
    public void isLIBlet(boolean isLIBlet) {
        this.isLIBlet = isLIBlet;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void isTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    /**
     * Tells whether the suite is installed as a dependency of another suite.
     *
     * @return true for a dependency
     */
    public boolean isDependency() {
        return isDependency;
    }

    /**
     * There is no setter to clear this flag once it is set.
     */
    public void setIsDependency() {
        isDependency = true;
    }

    public int getComponentCnt() {
        return componentCnt;
    }

    /**
     * Sets the number of components; the IDs already set are kept.
     *
     * @param count new number of components
     */
    public void setComponentCnt(int count) {
        // The array only grows. Example: with length 2, a count of 5 makes a 5-element array with
        // both old IDs copied and 0 in the rest. A smaller count keeps the array and its entries.
        if (count > componentIds.length) {
            int[] ids = new int[count];
            System.arraycopy(componentIds, 0, ids, 0, componentIds.length);
            componentIds = ids;
        }
        componentCnt = count;
    }

    /**
     * Sets a component ID.
     *
     * @param index index below getComponentCnt
     * @param componentId ID of the component
     */
    public void setComponentId(int index, int componentId) {
        // Only the array bounds are checked. An ID stored at or above getComponentCnt is not
        // returned by getComponentIds.
        componentIds[index] = componentId;
    }

    /**
     * Gets the IDs of the components the suite uses.
     *
     * @return a copy of the first getComponentCnt IDs
     */
    public int[] getComponentIds() {
        // A copy, so callers cannot change the stored IDs. A count of 0 gives an empty array.
        int[] ids = new int[componentCnt];
        System.arraycopy(componentIds, 0, ids, 0, componentCnt);
        return ids;
    }

    public void setServiceProvidersCnt(int count) {
        // This count is not tied to the length of serviceProvidersIds, so both must be set.
        commonInfo.serviceProvidersCnt = count;
    }

    public void setServiceProvidersIds(int[] ids) {
        commonInfo.serviceProvidersIds = ids;
    }

    /**
     * Gets the certificate path that authorized the suite. The host installer leaves the
     * authorization to the device, so there is none.
     *
     * @return null
     */
    public String[] getAuthPath() {
        return null;
    }

    /**
     * Same as getAuthPath.
     *
     * @return null
     */
    public String[] authPath() {
        return getAuthPath();
    }

    /**
     * Gets the hash the device verifies the JAR with. The host computes none.
     *
     * @return null
     */
    public byte[] getVerifyHash() {
        return null;
    }

    /**
     * Gets the data shared with the storage.
     *
     * @return the common info of this suite
     */
    public CommonInfo commonInfo() {
        // This returns the shared instance, not a copy.
        return commonInfo;
    }
}
