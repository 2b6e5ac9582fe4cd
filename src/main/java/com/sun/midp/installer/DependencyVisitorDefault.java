package com.sun.midp.installer;

import com.oracle.configuration.APISettingsInterface;
import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.installer.dependency.Dependency;
import com.sun.midp.installer.dependency.DependencyChain;
import com.sun.midp.installer.dependency.DependencyOnLIBlet;
import com.sun.midp.installer.dependency.DependencyOnService;
import com.sun.midp.log.LogChannels;
import com.sun.midp.log.Logging;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.main.SuitePropertiesUtils;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;
import com.sun.midp.midletsuite.ManagerFactoryInterface;
import com.sun.midp.midletsuite.SuitePropertiesInterface;

import java.util.Vector;

/**
 * The default dependency visitor that is to be used for installing LIBlet which
 * isn't liblet.
 */
class DependencyVisitorDefault extends DependencyVisitorBase {

    /* Whether we install LIBlet or not. */
    boolean isLIBlet;

    /** LIBlets which aren't installed yet. */
    Vector<DependencyOnLIBlet> toBeInstalled;

    /** LIBlets which are already installed. */
    Vector<DependencyOnLIBlet> alreadyInstalled;

    /** Services for check with installed services. */
    Vector<DependencyOnService> servicesDep = new Vector<DependencyOnService>();

    /** Chain of dependencies visited. */
    DependencyChain chain;

    Installer midletInstaller;

    InstallListener installListener;

    public void init(DependencyChain c)
            throws InvalidJadException,
                AMSIOException {
        chain = c;

        addDependenciesFromJadToChain(
            midletInstaller.getInstallState(), null, midletInstaller, isLIBlet);
    }

    /**
     * Visiting dependency on LIBlet.
     *
     * @param blet dependency on LIBlet
     *
     * @throws AMSIOException
     *         if a virtual filesystem I/O error occurs
     * @throws InvalidJadException
     *             if the jad file is malformed
     * @throws java.lang.IllegalArgumentException
     *         if more components than specified in the constant
     *         APIS_MAX_COMPONENT_PER_SUITE contains
     * @throws MIDletSuiteLockedException
     *         if the MIDlet suite that is being installed is locked
     *         or is in use and, therefore, cannot be fully removed
     *         or updated
     * @throws java.lang.SecurityException
     *         if the suite being installed is LIBlet other than trusted
     */
    public void visitDependency(DependencyOnLIBlet blet)
            throws AMSIOException, InvalidJadException,
                MIDletSuiteLockedException,
                SecurityException {
        String vendor = blet.getLIBletVendor();
        String name   = blet.getLIBletName();
        String[] versionRange = blet.getVersions();

        if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
            Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                "Visiting dependency on LIBlet.");
            Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                "    name: " + name);
            Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                "    vendor: " + vendor);
            if (versionRange != null && versionRange.length > 0) {
                StringBuilder str = new StringBuilder();
                str.append(versionRange[0]);
                for (int i = 1; i < versionRange.length; i++) {
                    str.append(", ");
                    str.append(versionRange[i]);
                }
                Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                        "    version: " + str.toString());
            }
        }

        // Create installer for the dependency and download it.
        String expectedJadUrl = blet.getJADUrl();

        Installer installer = new Installer(
                expectedJadUrl,
                blet.getBaseUrl(),
                managerFactory,
                midletInstaller.isHostDownload(),
                midletInstaller.getHostSeparatorChar());

        // The installer is attached before the download starts, so the dependency keeps its
        // installer even when an optional download fails below.
        blet.setInstaller(installer);

        Version actualVersion;
        try {

            // Download liblet.
            installer.downloadComponentJadAndPause(
                midletInstaller,
                managerFactory.getAPISettings().
                    getInternalStorageID(), true, true,
                installListener);

            InstallState dependencyState = installer.getInstallState();

            // Version outside of range doesn't allow us to skip the entire
            // component. It's because version can be upgraded after
            // resolving chain.
            checkJadAttributes(dependencyState, blet);

            // checkJadAttributes has already confirmed that this version is specific and falls
            // inside the declared range.
            actualVersion = getVersion(dependencyState);

            // Set selected version to liblet.
            blet.selectVersion(actualVersion);

            // Add all dependencies of dependency to entire chain.
            addDependenciesFromJadToChain(
                installer.getInstallState(), blet, installer, true);
        } catch (InvalidJadException ije) {
            if (!blet.isRequired()) {
                if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                    Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                        "Error during analyzing dependencies jad: " + ije);
                }
                // An optional LIBlet whose JAD is bad is skipped entirely. It ends up in neither
                // toBeInstalled nor alreadyInstalled.
                return;
            }
            throw ije;
        } catch (AMSIOException ioe) {
            if (!blet.isRequired()) {
                if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                    Logging.report(
                        Logging.WARNING,
                        LogChannels.LC_AMS,
                        "Error during accessing dependencies jad: " + ioe);
                }
                return;
            }
            throw new InstallIOException(installer.state, ioe);
        }

        // The lookup uses the exact downloaded version. If a different version of the same LIBlet
        // is installed, this dependency still goes to toBeInstalled.
        int id = managerFactory.getDynamicComponentStorage().
            findComponentId(vendor, name, new String[]{actualVersion.toString()});

        if (id != 0) {
            blet.setComponentId(id);
            blet.setResolved();
            alreadyInstalled.addElement(blet);
        } else {
            toBeInstalled.addElement(blet);
        }
    }

    /**
     * Visiting dependency on Service.
     *
     * @param service dependency on service
     */
    public void visitDependency(DependencyOnService service) {
        if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
            Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                "Visiting dependency on Service.");
            Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                "    name: " + service.getServiceName());
        }
        // Duplicate service dependencies are dropped, based on the equals method of
        // DependencyOnService.
        if (!servicesDep.contains(service)) {
            servicesDep.addElement(service);
        }
    }

    /**
     * Returns a list of visited DependencyOnService.
     *
     * @return list of visited service dependencies.
     */
    public Vector<DependencyOnService> getServicesDep() {
        return servicesDep;
    }

    /**
     * Returns a list of liblets that are not installed on the device.
     *
     * @return list of liblets that aren't installed yet.
     */
    public Vector<DependencyOnLIBlet> getToBeInstalledLIBlets() {
        return toBeInstalled;
    }

    /**
     * Returns a list of liblets that are already installed on the device.
     *
     * @return list of liblets that are already installed.
     */
    public Vector<DependencyOnLIBlet> getAlreadyInstalledLIBlets() {
        return alreadyInstalled;
    }

    /**
     * Constructor.
     *
     * @param managerFactory current manager factory.
     *
     * @throws AMSIOException
     *         if a virtual filesystem I/O error occurs
     */
    DependencyVisitorDefault(Installer midletInstaller,
                                    InstallListener installListener,
                                    ManagerFactoryInterface managerFactory,
                                    boolean isLIBlet) throws AMSIOException {
        super(managerFactory);
        this.isLIBlet      = isLIBlet;
        this.chain         = null;
        this.midletInstaller  = midletInstaller;

        APISettingsInterface apis =
            managerFactory.getAPISettings();

        toBeInstalled = new Vector<DependencyOnLIBlet>(
            apis.getMaxComponentPerSuite());

        alreadyInstalled = new Vector<DependencyOnLIBlet>(
            apis.getMaxComponentPerSuite());

        this.installListener = installListener;
    }

    /**
     * Read dependency information from JAD.
     *
     * @param spi properties object from that dependency information is read
     *
     * @param p parent node of information was added
     *
     * @throws AMSIOException
     *         if a virtual filesystem I/O error occurs
     * @throws InvalidJadException
     *             if the jad file or manifest is malformed
     * @throws java.lang.IllegalArgumentException
     *         <p>if there is several dependencies on the same service</p>
     *         <p>if count of depend components custom with APIS_MAX_COMPONENT_PER_SUITE</p>
     */
    protected void addDependenciesFromJadToChain(
            final SuitePropertiesInterface spi,
            DependencyOnLIBlet p,
            Installer c,
            boolean isLIBlet)
            throws InvalidJadException, AMSIOException {

        Vector<Dependency> dependencies =
                this.getDependenciesFromProperties(spi, isLIBlet);

        // Read jad url for dependencies
        String dependencyJadPropName = SuitePropertiesUtils.
                getDependencyJadPropName(isLIBlet);

        // s matches the 1-based index used in getDependenciesFromProperties, so entry n reads the
        // JAD URL key ending in n. The counter is incremented for every dependency, including
        // those skipped below, so indexes stay aligned.
        int s = 0;
        for (Dependency dep : dependencies) {
            s++;
            // Only LIBlet dependencies carry a JAD URL
            if (dep.getType() != Dependency.TYPE_LIBLET) {
                continue;
            }
            DependencyOnLIBlet depBlet = (DependencyOnLIBlet)dep;
            String key = dependencyJadPropName + s;
            String dependencyJad = spi.getProperty(key);
            if (dependencyJad == null) {
                // Throw missing jad exception
                throw new InvalidJadException(
                        InstallerErrorCodes.MISSING_DEPENDENCY_JAD_URL,
                        key);
            }
            depBlet.setJADUrl(dependencyJad);
            depBlet.setBaseUrl(c.info.getJadUrl());
        }

        // Now add earlier visited dependencies to chain.
        for (Dependency dep : dependencies) {
            // Entries are added to the chain only after all JAD URLs have been checked. A missing
            // URL therefore leaves the chain unchanged.
            chain.addToChain(p, dep);
        }
    }

    protected void checkJadAttributes(InstallState is, DependencyOnLIBlet blet) throws InvalidJadException {
        String namePropName = SuitePropertiesUtils.getNamePropName(true);
        String nameStr = is.getAppProperty(namePropName);
        // If the name or vendor attribute is absent, an InvalidJadException is thrown.
        if (nameStr == null || !nameStr.equals(blet.getLIBletName())) {
            throw new InvalidJadException(
                InstallerErrorCodes.APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH,
                namePropName);
        }

        String vendorPropName = SuitePropertiesUtils.getVendorPropName(true);
        String vendorStr = is.getAppProperty(vendorPropName);
        if (vendorStr == null || !vendorStr.equals(blet.getLIBletVendor())) {
            throw new InvalidJadException(
                InstallerErrorCodes.APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH,
                 vendorPropName);
        }

        Version actualVersion = getVersion(is);
        // A version range or pattern is not accepted here. The dependency's JAD must state one
        // concrete version.
        if (!actualVersion.isSpecific()) {
            throw new InvalidJadException(
                InstallerErrorCodes.INVALID_VERSION,
                actualVersion.toString());
        }

        // compare dependency jad version with version range
        if (!blet.fits(actualVersion)) {
            throw new InvalidJadException(
                InstallerErrorCodes.APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH,
                SuitePropertiesUtils.getVersionPropName(true));
        }
    }

    protected Version getVersion(InstallState is)
            throws InvalidJadException {
        // Check version
        String versionPropName = SuitePropertiesUtils.getVersionPropName(true);
        String versionStr =
                is.getAppProperty(versionPropName);
        try {
            // A missing attribute gets its own code, MISSING_VERSION, separate from a malformed
            // one (INVALID_VERSION). This relies on createFromString throwing a
            // NullPointerException when given null.
            return Version.createFromString(versionStr);
        } catch (IllegalArgumentException ex) {
            // Throw invalid version
            throw new InvalidJadException(
                    InstallerErrorCodes.INVALID_VERSION,
                    versionStr);
        } catch (NullPointerException ex) {
            // Throw empty version
            throw new InvalidJadException(
                    InstallerErrorCodes.MISSING_VERSION);
        }
    }

}
