/*
 * Resolves LIBlet dependencies from properties already held in dynamic component storage instead
 * of from downloaded JADs. init seeds the inherited chain with the dependencies stored for
 * suiteID, and each LIBlet dependency visited is then matched either to an installed component or,
 * when it names the LIBlet currently being installed, to that installing suite. Matched installed
 * components go to alreadyInstalled and a self-update goes to toBeInstalled, and in both cases the
 * dependencies of the chosen component are added to the chain under it. An unmatched dependency
 * fails with MISSING_DEPENDENCY_JAD_URL unless it is optional, in which case it is skipped with a
 * warning.
 */
package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.installer.dependency.DependencyChain;
import com.sun.midp.installer.dependency.DependencyOnLIBlet;
import com.sun.midp.log.LogChannels;
import com.sun.midp.log.Logging;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.DynamicComponentStorageInterface;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;
import com.sun.midp.midletsuite.ManagerFactoryInterface;

import java.io.IOException;

/**
 * Progressive Dependency visitor that is to be used for installing LIBlet which
 * is liblet as well as updating already installed liblet and its dependencies
 */
class DependencyVisitorInternal extends DependencyVisitorProgressive {

    /** SuiteID. */
    private int suiteID;

    @Override
    public void visitDependency(final DependencyOnLIBlet blet)
            throws AMSIOException, InvalidJadException,
                MIDletSuiteLockedException,
                SecurityException {
        String vendor = blet.getLIBletVendor();
        String name   = blet.getLIBletName();
        String[] versions = blet.getVersions();

        // Parsed without a catch, so an unparsable installing suite version escapes as an
        // unchecked exception rather than as an InvalidJadException.
        Version installingLIBletVersion = Version.createFromString(midletInstaller.info.getSuiteVersion());
        String installingLIBletName = midletInstaller.info.getSuiteName();
        String installingLIBletVendor = midletInstaller.info.getSuiteVendor();
        // True only when the installing suite is a LIBlet with the same name and vendor and its
        // version fits the dependency; for example, installing version 1.2 against a same-named
        // dependency whose range accepts 1.2.
        boolean selfUpdate = midletInstaller.info.isLIBlet()
            && installingLIBletName.equals(name) && installingLIBletVendor.equals(vendor)
            && blet.fits(installingLIBletVersion);

        DynamicComponentStorageInterface dcs = managerFactory.getDynamicComponentStorage();
        // A result of 0 means no installed component matches the vendor, name and accepted
        // versions.
        int id = dcs.findComponentId(vendor, name, versions);
        Version installedVersion = null;
        if (id != 0) {
            String versionAsStr = dcs.getComponentVersion(id);
            try {
                // A stored version that is null or cannot be parsed is reported as INVALID_VERSION
                // with the raw string.
                installedVersion = Version.createFromString(versionAsStr);
            } catch (IllegalArgumentException | NullPointerException ex) {
                // Throw invalid version
                throw new InvalidJadException(
                        InstallerErrorCodes.INVALID_VERSION,
                        versionAsStr);
            }
        }

        // The installed copy is used unless this is a self-update to a newer version: installed
        // 1.0 with installing 1.2 takes the else branch, while installed 1.2 with installing 1.2
        // reuses the installed component.
        if (installedVersion != null && (!selfUpdate || Version.compare(installedVersion, installingLIBletVersion) >= 0)) {
            // handle case when liblet already installed

            blet.setComponentId(id);
            blet.selectVersion(installedVersion);
            blet.setResolved();
            alreadyInstalled.addElement(blet);
            // The installed LIBlet's own dependencies come from its stored properties and are
            // chained with blet as their parent.
            addDependenciesFromPropertiesToChain(
                dcs.getComponentProperties(id), blet, true);
        } else {
            try {
                // With no installed match and no self-update there is no source to resolve from,
                // so the dependency fails here and the catch below decides whether it is fatal.
                if (!selfUpdate) {
                    // Throw missing jad exception
                    throw new InvalidJadException(InstallerErrorCodes.MISSING_DEPENDENCY_JAD_URL);
                }
                // The installing suite satisfies the dependency itself, so blet takes that suite's
                // ID and version, and the next dependencies come from the current install state.
                blet.setComponentId(midletInstaller.info.getID());
                blet.selectVersion(installingLIBletVersion);
                blet.setResolved();
                addDependenciesFromPropertiesToChain(
                        midletInstaller.getInstallState(), blet, true);
            } catch (InvalidJadException ije) {
                // An optional dependency is skipped after a warning and is added to neither list;
                // a required one rethrows.
                if (!blet.isRequired()) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Error during analyzing dependencies jad: " + ije);
                    }
                    return;
                }
                throw ije;
            } catch (IOException ioe) {
                if (!blet.isRequired()) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(
                                Logging.WARNING,
                                LogChannels.LC_AMS,
                                "Error during accessing dependencies jad: " + ioe);
                    }
                    return;
                }
                throw ioe;
            }
            // Reached only on self-update, since every other path through the try throws and then
            // either returns or rethrows.
            toBeInstalled.addElement(blet);
        }

    }

    public void init(DependencyChain c)
            throws InvalidJadException,
                    AMSIOException {
        chain = c;

        // The root's dependencies come from the stored properties of suiteID, not from the install
        // state, and are added with a null parent.
        addDependenciesFromPropertiesToChain(
                managerFactory.getDynamicComponentStorage().getComponentProperties(suiteID), null, isLIBlet);
    }

    DependencyVisitorInternal(int suiteID, Installer midletInstaller,
                                InstallListener installListener,
                                ManagerFactoryInterface mf,
                                boolean isLIBlet) throws AMSIOException {
        super(midletInstaller, installListener, mf, isLIBlet);
        // Identifies the stored component whose properties seed the chain in init.
        this.suiteID = suiteID;
    }
}
