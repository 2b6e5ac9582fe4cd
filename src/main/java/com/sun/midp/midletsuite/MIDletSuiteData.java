package com.sun.midp.midletsuite;

/**
 * This is the representation of midlet data returned by the suite storage.
 */
public final class MIDletSuiteData  {

    /** Actions denied for this MIDlet suite. */
    public int deniedActions; 

    /** ID of this MIDlet suite from the suite registry. */
    public int id; 
    
    /** Version of this MIDlet suite. */
    public String version; 
    
    /** Defines the APIs and their versions supported by the midlet
     * suite client (Indicated in the jad by the MIDlet-Client attribute).
     */
    public String client; 
    
    /** A url used to download this MIDlet suite. */
    public String downloadUrl; 
}
