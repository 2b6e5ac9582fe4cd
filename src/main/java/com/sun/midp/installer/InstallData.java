/*
 * Flattens an installation in progress into public fields. The constructor copies suite data from
 * InstallInfo, installer progress from InstallerState and, when a dependency visitor is given, the
 * component IDs of the LIBlets still to be installed. The no-argument constructor leaves every
 * field at its declared default. The media-type constants are the ones HTTP downloads accept for a
 * JAD and a JAR.
 */
package com.sun.midp.installer;

import com.sun.midp.installer.dependency.DependencyOnLIBlet;
import com.sun.midp.midletsuite.InstallInfo;

/**
 * Transfer object holding selected fields of the installer state and
 * install info of the current suite installation.
 */
public class InstallData {

    //
    // suite setup data fields
    //
    public int suiteId;
    public String jadUrl;
    public String jarUrl;
    public String downloadLocation;
    public String client;
    public boolean trusted;
    public String[] authPath;

    public boolean isLIBlet;
    public boolean isDependency;
    public int[] componentIds;

    public InstallData() {
    }

    /**
     * Reads info and state directly, so neither may be null; dependencyVisitor may be null.
     */
    public InstallData(InstallerState state,
                       InstallInfo info,
                       DependencyVisitorDefault dependencyVisitor) {
        suiteId = info.getID();
        jadUrl = info.getJadUrl();
        jarUrl = info.getJarUrl();
        downloadLocation = info.getDownloadLocation();
        client = info.getClient();
        trusted = info.isTrusted();
        authPath = info.getAuthPath();
        //
        // suite info data fields
        //
        hasDescriptor = state.hasDescriptor;
        componentCnt = info.getComponentCnt();
        componentIds = info.getComponentIds();
        displayName = info.getDisplayName();
        expectedJarSize = info.getExpectedJarSize();
        expectedLibletJarSize = info.getExpectedLibletJarSize();
        containedServiceNames = info.getContainedServiceNames();
        containedServiceProvidersLen = info.getContainedServiceProvidersLen();
        serviceProviderClasses = info.getServiceProviderClasses();
        importedServiceNames = info.getImportedServiceNames();
        isLIBlet = info.isLIBlet();
        isDependency = info.isDependency();
        jarFilename = info.getJarFilename();
        // These four values come from the info's common part rather than from its own getters.
        knownCertChains = info.commonInfo().knownCertChains;
        serviceProvidersCnt = info.commonInfo().serviceProvidersCnt;
        serviceProvidersIds = info.commonInfo().serviceProvidersIds;
        suiteName = info.getSuiteName();
        suiteVendor = info.getSuiteVendor();
        suiteVersion = info.getSuiteVersion();
        temporary = info.commonInfo().temporary;
        verifyHash = info.getVerifyHash();
        //
        // installer fields
        //
        stateId = state.getStateID();
        storageId = state.storageId;
        nextStep = state.nextStep;

        ignoreCancel = state.ignoreCancel;
        ignorePreviousVersion = state.ignorePreviousVersion;
        ignoreUpdateLock = state.ignoreUpdateLock;
        removeRMS = state.removeRMS;

        jad = state.jad;
        jadEncoding = state.jadEncoding;
        username = state.username;
        password = state.password;
        autostartDisabled = state.autostartDisabled;
        proxyUsername = state.proxyUsername;
        proxyPassword = state.proxyPassword;

        beginTransferDataStatus = state.beginTransferDataStatus;
        transferStatus = state.transferStatus;
        manifest = state.manifest;

        storageRoot = state.storageRoot;
        isPreviousVersion = state.isPreviousVersion;
        isFxSuite = state.isFxSuite;
        otaInstallMessage = state.otaInstallMessage;

        // Holds the value last recorded in the state; a file download sets it to Integer.MAX_VALUE
        // while reading.
        expectedResourceSize = state.expectedResourceSize;

        if (dependencyVisitor == null) {
            // With no visitor there are no LIBlets to install, so an empty array is used rather
            // than null.
            toBeInstalledLIBletsId = new int[0];
        } else {
            toBeInstalledLIBletsId =
                    new int[dependencyVisitor.getToBeInstalledLIBlets().size()];

            int counter = 0;
            // Indexes line up with the visitor's list: a null entry still advances counter and
            // leaves 0 at its index, so a list of three with a null in the middle gives {id, 0,
            // id}.
            for (Object dependency : dependencyVisitor.getToBeInstalledLIBlets()) {
                if (null != dependency) {
                    toBeInstalledLIBletsId[counter] =
                            ((DependencyOnLIBlet) dependency).getComponentId();
                }
                counter++;
            }
        }
    }

    //
    // initialized to default values
    //
    public int componentCnt = 0;

    /**
     * Though written after the constructor, field initializers run before its body, so the
     * constructor's assignments replace these defaults; the empty arrays matter only for the
     * no-argument constructor, where they keep readers from seeing null.
     */
    public int[] serviceProvidersIds = new int[0];

    public int serviceProvidersCnt = 0;

    public int[] knownCertChains = new int[0];

    public String jarFilename;

    public int expectedJarSize;

    public int expectedLibletJarSize = 0;

    public String[] containedServiceNames = new String[0];

    public int[] containedServiceProvidersLen = new int[0];

    public String[] serviceProviderClasses = new String[0];

    public String[] importedServiceNames = new String[0];

    public String suiteName;

    public String displayName;

    public String suiteVendor;

    public String suiteVersion;

    public boolean temporary;

    public byte[] verifyHash;

    /**
     * Media type accepted for a JAD, with the two constants below for a JAR; the HTTP downloader
     * compares them with the lower-cased response type, so they must stay lower-case.
     */
    public static final String JAD_MT = "text/vnd.sun.j2me.app-descriptor";

    public static final String JAR_MT_1 = "application/java";

    public static final String JAR_MT_2 = "application/java-archive";

    public int storageId;

    public int nextStep;

    public boolean ignoreCancel;

    public boolean ignorePreviousVersion;

    public boolean ignoreUpdateLock;

    public boolean removeRMS = false;

    public boolean hasDescriptor;

    public byte[] jad;

    public String jadEncoding;

    public String username;

    public String password;

    public boolean autostartDisabled;

    public String proxyUsername;

    public String proxyPassword;

    public int beginTransferDataStatus;

    public int transferStatus;

    public byte[] manifest;

    public String storageRoot;

    public boolean isPreviousVersion;

    public boolean isFxSuite = false;

    public String otaInstallMessage;

    public int expectedResourceSize;

    /**
     * Same length and order as the visitor's to-be-installed list, as built in the constructor.
     */
    public int[] toBeInstalledLIBletsId = new int[0];

    public int stateId;
}
