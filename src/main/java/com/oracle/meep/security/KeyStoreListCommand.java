package com.oracle.meep.security;

import java.util.Arrays;
import java.util.List;

/**
 * Describes keystore list operation:
 *   listing keys installed for client midlet by client name;
 *   listing all installed keys for all clients
 */
public class KeyStoreListCommand extends KeyStoreCommand {
    public String client;
    /**
     * Null until a result is built; after that never null, possibly empty.
     */
    public KeyInfo[] keys;

    /** Default constructor */
    public KeyStoreListCommand() {
        super(FLAVOR_REQUEST);
    }
    
    /** Complete constructor and client MIDlet's name for output */
    public KeyStoreListCommand(String client) {
        super(FLAVOR_REQUEST);
        this.client = (client == null) ? "" : client;
    }
    
    /** Copy of passed command and listed keys */
    public KeyStoreListCommand(KeyStoreListCommand that, List<KeyInfo> keys) {
        this(that);
        // A null list becomes an empty array, so getKeys() on a result never fails.
        this.keys = (keys != null)
            ? keys.toArray(new KeyInfo[keys.size()])
            : new KeyInfo[0];
    }
    
    /** Copy of passed command */
    private KeyStoreListCommand(KeyStoreListCommand that) {
        super(that);
    }
    
    /** Get listed keys list */
    public List<KeyInfo> getKeys() {
        // Throws NullPointerException on a command not built with keys; the list has fixed size
        // and is backed by the array.
        return Arrays.asList(keys);
    }

    /** Returns string representation */
    @Override
    public String toString() {
        return super.toString() +
            ", keys=" + ArrayAsString(keys);
    }
    
    /**
     * Joins entries as "{a}{b}"; null or empty input gives "<empty>".
     */
    private static String ArrayAsString(Object keys[]) {
        if ((keys == null) || (keys.length == 0)) {
            return "<empty>";
        }
        String ret = "";
        for (Object key : keys) {
            // A null entry throws NullPointerException.
            ret += "{" + key.toString() + "}";
        }
        return ret;
    }
}
