/*
 * Integer channel identifiers, held as constants in a class whose private constructor blocks
 * instantiation.
 */
package com.oracle.vmagent.proxy;

public final class Channel {
    
    /** Creates a new instance of Channel */
    private Channel() {
    }
    
    public static final int CHANNEL_TTY = 1;

    public static final int CHANNEL_SYSTEM_OUT = 2;

    public static final int CHANNEL_SYSTEM_ERR = 3;

    public static final int CHANNEL_JAVA_DEBUGGER = 4;

    /**
     * Identifiers are not contiguous: 5 to 7 are unassigned, and the values resume at 8 through
     * 12.
     */
    public static final int CHANNEL_DEVELOPER_AGENT = 8;
    
    public static final int CHANNEL_RESOURCE_MANAGER = 9;
    
    public static final int CHANNEL_NETMON = 10;
    
    public static final int CHANNEL_LOG = 11;
    
    public static final int CHANNEL_KEEPALIVE = 12;
    
    /**
     * At 16, this is larger than every identifier defined here, the highest being 12.
     */
    public static final int MAX_CHANNEL = 16;
}
