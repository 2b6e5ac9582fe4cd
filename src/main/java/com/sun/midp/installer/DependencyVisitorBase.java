package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.installer.dependency.Dependency;
import com.sun.midp.installer.dependency.DependencyOnLIBlet;
import com.sun.midp.installer.dependency.DependencyOnProprietaryAPI;
import com.sun.midp.installer.dependency.DependencyOnService;
import com.sun.midp.installer.dependency.DependencyOnStandard;
import com.sun.midp.installer.dependency.DependencyVisitor;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.main.SuitePropertiesUtils;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;
import com.sun.midp.midletsuite.ManagerFactoryInterface;
import com.sun.midp.midletsuite.SuitePropertiesInterface;

import java.util.Vector;

/**
 * The base class of implementation of DependencyVisitor.
 */
class DependencyVisitorBase implements DependencyVisitor {

    /** Unresolved dependency on standard. */
    Vector<DependencyOnStandard> standardDep = new Vector<DependencyOnStandard>();

    /** Unresolved dependency on proprietary API. */
    Vector<DependencyOnProprietaryAPI> proprietaryAPIDep = new Vector<DependencyOnProprietaryAPI>();

    /**
     * Visiting dependency on LIBlet component.
     *
     * Not supported in the basic implementation. LIBlets must not occur if
     * LIBlet support has been turn off in the current build configuration
     * (otherwise installation will fail because state inconsistency isn't
     * checked in the basic dependency visitor).
     *
     * @param blet dependency on LIBlet component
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
            MIDletSuiteLockedException, SecurityException {
        // The base visitor rejects every LIBlet dependency. Builds that allow LIBlets must use a
        // subclass that overrides this method.
        throw new IllegalArgumentException();
    }

    /**
     * Visiting dependency on service.
     *
     * Not supported in the basic implementation.
     *
     * @param service dependency on service
     */
    public void visitDependency(DependencyOnService service) {
        throw new IllegalArgumentException();
    }

    /**
     * Visiting dependency on MIDP or CLDC.
     *
     * @param standard dependency on MIDP or CLDC
     */
    public void visitDependency(DependencyOnStandard standard) {
        String standardCanonicalName = standard.getStandardCanonicalName();
        boolean resolved = false;

        // Check if APIS contains Meep API for the given dependency.
        if (managerFactory.getAPISettings().hasMeepAPI(standardCanonicalName)) {
            // When a MEEP API matches the name, the dependency counts as resolved only if it gives
            // neither a version nor a vendor. If either is given, the check falls through to the
            // stored APIS version below.
            resolved = standard.getStandardVersion().isEmpty()
                    && standard.getStandardVendor().isEmpty();
        }

        if (!resolved) {
            // Otherwise try to resolve it with the stored version of APIS.
            Version apiVersion =
                managerFactory.getAPISettings().getStandardAPIVersion(
                                    standardCanonicalName);

            // Here the dependency resolves when the installed version fits the requested one.
            resolved = apiVersion != null
                    && apiVersion.fits(standard.getStandardVersion());
        }

        if (resolved) {
            standard.setResolved();
        } else {
            // Unresolved dependencies are collected rather than thrown, so the caller can report
            // all of them together.
            standardDep.add(standard);
        }
    }

    /**
     * Visiting dependency on proprietary API.
     *
     * @param api dependency on proprietary API
     */
    public void visitDependency(DependencyOnProprietaryAPI api) {
        // Check if APIS contains it.
        Version apiVersion =
            managerFactory.getAPISettings().
                getProprietaryAPIVersion(api.getAPIName());

        if (apiVersion != null && apiVersion.fits(api.getAPIVersion()))
            {
            api.setResolved();
        } else {
            proprietaryAPIDep.add(api);
        }
    }

    /**
     * Returns a list of visited UnresolvedDependencyOnStandard.
     *
     * @return list of visited unresolved dependencies on standard.
     */
    public Vector<DependencyOnStandard> getUnresolvedDependenciesOnStandard() {
        return standardDep;
    }

    /**
     * Returns a list of visited UnresolvedDependencyOnProprietaryAPI.
     *
     * @return list of visited UnresolvedDependencyOnProprietaryAPI.
     */
    public Vector<DependencyOnProprietaryAPI>
                        getUnresolvedDependenciesOnProprietaryAPI() {
        return proprietaryAPIDep;
    }

    /** Internal storage of the ManagerFactory object. */
    ManagerFactoryInterface managerFactory;

    /**
     * Constructor.
     *
     * @param managerFactory current manager factory.
     *
     * @throws AMSIOException
     *         if a virtual filesystem I/O error occurs
     */
    DependencyVisitorBase(ManagerFactoryInterface managerFactory) throws AMSIOException {
        this.managerFactory = managerFactory;
    }

    /**
     * Read dependency information from properties given fetched dependencies
     * directly to 'dependencies' object.
     *
     * @param spi properties object from that dependency information is read
     *
     * @throws AMSIOException
     *         if a virtual filesystem I/O error occurs
     * @throws InvalidJadException
     *             if the jad file or manifest is malformed
     */
    protected Vector<Dependency> getDependenciesFromProperties(
            SuitePropertiesInterface spi, boolean isLiblet)
            throws InvalidJadException, AMSIOException {

        // The max component count is only used as the initial capacity. The Vector can still grow
        // past it here.
        Vector<Dependency> dependencies = new Vector<Dependency>(
                managerFactory.getAPISettings().getMaxComponentPerSuite());

        String dependencyPropName =
                SuitePropertiesUtils.getDependencyPropName(isLiblet);

        // Dependency attributes are read starting at index 1 and stopping at the first missing
        // index. For example, if keys 1, 2 and 4 exist, only 1 and 2 are read.
        for (int s = 1;/* breaks inside*/;/* increased inside */) {
            String key = dependencyPropName + s;
            String dependAttr = spi.getProperty(key);
            if (dependAttr == null) {
                break;
            }
            try {
                dependencies.addElement(Dependency.createFromDependencyAttr(
                        dependAttr));
                // s is only advanced after a successful parse. On a parse failure the loop exits
                // by throwing, so s never skips an index.
                s++;
            } catch (IllegalArgumentException ex) {
                // Throw invalid JAD exception
                throw new InvalidJadException(InstallerErrorCodes.INVALID_VALUE,
                        dependencyPropName + s);
            }
        }
        return dependencies;
    }
}
