package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

import java.util.Hashtable;

/**
 * A proxy command that transfers the MIDlet's Jar data dealing with services
 * for the binding of components, and carries back the providers found for
 * the unresolved services.
 * 
 * This commands carries information that deals with the following MIDlet Jar info:
 * - service imports/exports
 * - service clients
 * - component dependency IDs
 * - JarEntries for the MIDlet
 */
public class PerformServiceBindingCommand extends ProxyCommand {

    /** List symbols that are still missing implementations. */
    public String[] unresolvedServices;
    
    /** List of component IDs related to this MIDlet suite. */
    public int[] suiteComponentIDs;
    
    /** ID of the component. */
    public int componentID;
    
    /** List of imported services. */
    public String[] importedServiceNames;
    
    /** List of services that the MIDlet implements. */
    public String[] containedServiceNames;
    
    /** List of service dependencies. */
    public String[] deps;

    /** Jar entry list. */
    public String[] jarEntriesKeys;
    /**
     * Parallel to jarEntriesKeys: the same index holds the value for that key.
     */
    public String[] jarEntriesValues;

    /** 
     * List of provider IDs, one per entry of unresolvedServices.
     */
    public int[] serviceProviders;

    /** List of service client names. */
    public String[] clientNames;
    
    public PerformServiceBindingCommand() {
    }
    
    public PerformServiceBindingCommand(
            String[] importedServiceNames,
            String[] clients,
            String[] containedServiceNames,
            int componentID, int[] suiteComponentIDs, String[] deps,
            Hashtable jarEntries) {
        super(FLAVOR_REQUEST);
        
        this.importedServiceNames = importedServiceNames;
        this.clientNames = clients;
        
        this.containedServiceNames = containedServiceNames;
        this.componentID = componentID;
        this.suiteComponentIDs = suiteComponentIDs;
        this.deps = deps;
        
        // jarEntries must be non-null and hold only String keys and values, or the casts below
        // throw ClassCastException.
        jarEntriesKeys = new String[jarEntries.size()];
        jarEntriesValues = new String[jarEntries.size()];
        
        int i = 0;
        // Order follows Hashtable key iteration, not insertion order. Keys and values stay aligned
        // because each value is fetched by its own key in the same pass.
        for (Object k : jarEntries.keySet()) {
            jarEntriesKeys[i] = (String)k;
            jarEntriesValues[i++] = (String)jarEntries.get(k);
        }
    }
    
    /**
     * Response form. Beyond super(other), this constructor sets only the providers, the unresolved
     * services and the client names.
     */
    public PerformServiceBindingCommand(PerformServiceBindingCommand other, int[] serviceProviders,
            String[] unresolvedServices, String[] clientNames) {
        super(other);
        this.serviceProviders = serviceProviders;
        this.unresolvedServices = unresolvedServices;
        // The client list from the response replaces any list set earlier.
        this.clientNames = clientNames;
    }
}
