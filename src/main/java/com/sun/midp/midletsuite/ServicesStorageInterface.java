package com.sun.midp.midletsuite;

import com.sun.midp.installer.InvalidJadException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Access to the services of suites: those a JAR provides and the binding of the services a suite
 * imports to the installed providers.
 */
public interface ServicesStorageInterface {
    /**
     * Result of a service binding.
     */
    class ServicesResoultion {
        /** Client names of the suite after the binding */
        public String[] clientNames;
        /** IDs of the components that provide the imported services */
        public int[] serviceProviders;
        /** Imported services that no component provides */
        public String[] unresolvedServices;
    }

    /**
     * Reads the services a JAR provides from its META-INF/services entries.
     *
     * @param jarFile path of the JAR
     * @return service name mapped to the String[] of its provider classes
     * @exception IOException if the JAR cannot be read
     */
    Hashtable<String, String[]> getJarServices(String jarFile) throws IOException;

    /**
     * Binds the services a suite imports to the components that provide them.
     *
     * @param importedServiceNames services the suite imports
     * @param clients client names of the suite
     * @param containedServiceNames services the suite provides
     * @param componentId ID of the suite
     * @param componentIds IDs of the components the suite depends on
     * @param requiredDeps services the suite requires
     * @param jarEntries entries of the suite JAR
     * @return the result of the binding
     * @exception InvalidJadException if the binding cannot be done
     */
    ServicesResoultion performServiceBinding(String[] importedServiceNames, String[] clients,
            String[] containedServiceNames, int componentId, int[] componentIds,
            String[] requiredDeps, Hashtable jarEntries) throws InvalidJadException;
}
