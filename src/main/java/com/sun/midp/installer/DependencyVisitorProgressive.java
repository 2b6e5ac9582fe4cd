/*
 * Resolves a dependency on a LIBlet either to an already installed component or to one that must
 * be installed from its JAD. When the dependency carries a JAD URL, a separate Installer downloads
 * that JAD and pauses, so its attributes and version can be checked before any JAR is fetched. The
 * installed copy is kept only when it is at least as new as the JAD version. The dependency then
 * goes to alreadyInstalled or toBeInstalled, and its own dependencies are added to the chain.
 * Failures on an optional dependency are logged and the dependency is dropped, while failures on a
 * required one propagate.
 */
package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.installer.dependency.Dependency;
import com.sun.midp.installer.dependency.DependencyOnLIBlet;
import com.sun.midp.log.LogChannels;
import com.sun.midp.log.Logging;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.DynamicComponentStorageInterface;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;
import com.sun.midp.midletsuite.ManagerFactoryInterface;
import com.sun.midp.midletsuite.SuitePropertiesInterface;

class DependencyVisitorProgressive extends DependencyVisitorDefault {
    
    DependencyVisitorProgressive(Installer installer,
                                 InstallListener installListener,
                                 ManagerFactoryInterface factory,
                                 boolean isLIBlet) throws AMSIOException {
        super(installer, installListener, factory, isLIBlet);
    }
    
    @Override
    public void visitDependency(DependencyOnLIBlet dep)
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException,
        SecurityException {
        
        String vendor = dep.getLIBletVendor();
        String name = dep.getLIBletName();
        String[] versions = dep.getVersions();
        String jadUrl = dep.getJADUrl();
        
        Installer dependencyInstaller = null;
        Version jadVersion = null;
        
        // Without a JAD URL nothing is downloaded and jadVersion stays null, so any installed
        // match is accepted below, and a dependency that is not installed fails with
        // MISSING_DEPENDENCY_JAD_URL.
        if (jadUrl != null) {
            dependencyInstaller = new Installer(jadUrl, dep.getBaseUrl(),
                    managerFactory,
                    midletInstaller.isHostDownload(),
                    midletInstaller.getHostSeparatorChar());
            
            dep.setInstaller(dependencyInstaller);
            
            try {
                // Downloads only the JAD into internal storage and pauses there; the resulting
                // state is checked against the dependency and supplies the version the JAD offers.
                dependencyInstaller.downloadComponentJadAndPause(
                        midletInstaller,
                        managerFactory.getAPISettings().getInternalStorageID(),
                        true,
                        true,
                        installListener);
                
                InstallerState state = dependencyInstaller.getInstallState();
                
                checkJadAttributes(state, dep);
                
                jadVersion = getVersion(state);
            } catch (InvalidJadException ije) {
                if (!dep.isRequired()) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Error during analyzing dependencies jad: " + ije);
                    }
                    return;
                }
                throw ije;
            } catch (AMSIOException ame) {
                if (!dep.isRequired()) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Error during accessing dependencies jad: " + ame);
                    }
                    return;
                }
                // I/O failures of a required dependency are wrapped together with the dependency
                // installer's state, which identifies the installation that failed.
                throw new InstallIOException(dependencyInstaller.state, ame);
            }
        }
        
        DynamicComponentStorageInterface dcs =
                managerFactory.getDynamicComponentStorage();
        
        // Looks for an installed component with this vendor and name whose version is among the
        // accepted ones; 0 means no match.
        int componentId = dcs.findComponentId(vendor, name, versions);
        
        Version installedVersion = null;
        
        if (componentId != 0) {
            String version = dcs.getComponentVersion(componentId);
            
            try {
                installedVersion = Version.createFromString(version);
            } catch (IllegalArgumentException ex) {
                throw new InvalidJadException(InstallerErrorCodes.INVALID_VERSION, version);
            } catch (NullPointerException ex) {
                throw new InvalidJadException(InstallerErrorCodes.INVALID_VERSION, version);
            }
        }
        
        // Example: installed 1.2 against a JAD offering 1.3 compares below zero, so the JAD
        // version is installed; installed 1.3 against 1.3 compares to zero, so the installed copy
        // is reused.
        if (installedVersion != null && 
                (jadVersion == null || Version.compare(installedVersion, jadVersion) >=0)) {
            dep.setComponentId(componentId);
            dep.setResolved();
            dep.selectVersion(installedVersion);
            alreadyInstalled.addElement(dep);
            
            // Dependencies of a reused component are read from its stored properties rather than
            // from the downloaded JAD.
            SuitePropertiesInterface props = dcs.getComponentProperties(componentId);
            
            addDependenciesFromPropertiesToChain(props, dep, true);
            
            if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
                Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                        "    Already installed");
            }
        } else {
            if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
                Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                        "    Not installed yet");
            }
            
            try {
                if (dependencyInstaller == null) {
                    // Thrown inside the try, so an optional dependency with neither an installed
                    // copy nor a JAD URL is logged and dropped instead of failing the install.
                    throw new InvalidJadException(InstallerErrorCodes.MISSING_DEPENDENCY_JAD_URL);
                }
                
                // The new component takes the ID assigned by its own installer, and the version
                // offered by its JAD is selected.
                dep.setComponentId(dependencyInstaller.info.getID());
                
                dep.selectVersion(jadVersion);
                
                addDependenciesFromJadToChain(dependencyInstaller.getInstallState(),
                        dep, dependencyInstaller, true);
            } catch (InvalidJadException ije) {
                if (!dep.isRequired()) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Error during analyzing dependencies jad: " + ije);
                    }
                    return;
                }
                throw ije;
            } catch (AMSIOException ame) {
                if (!dep.isRequired()) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Error during accessing dependencies jad: " + ame);
                    }
                    return;
                }
                throw new InstallIOException(dependencyInstaller.state, ame);
            }
            
            // Reached only when no exception skipped the dependency, so toBeInstalled holds only
            // dependencies that have an installer and a JAD version.
            toBeInstalled.addElement(dep);
        }
    }
    
    /**
     * Links each dependency listed in the given properties to src in the chain; isLIBlet is passed
     * on to getDependenciesFromProperties.
     */
    protected void addDependenciesFromPropertiesToChain(SuitePropertiesInterface props,
            DependencyOnLIBlet src,
            boolean isLIBlet) throws InvalidJadException, AMSIOException {
        
        for (Dependency dependency : getDependenciesFromProperties(props, isLIBlet)) {
            chain.addToChain(src, dependency);
        }
    }
}
