package com.oracle.meep.security;

/**
 * Describes keystore delete operation:
 *   deleting public key (by key index and client);
 *   deleting public key (by owner and client);
 */
public class KeyStoreDeleteCommand extends KeyStoreCommand {
    /**
     * Only one of index or owner is set by the constructors; client is never null after either of
     * them.
     */
    public int index;
    public String owner;
    public String client;

    /** Default constructor */
    public KeyStoreDeleteCommand() {
        super(FLAVOR_REQUEST);
    }
    
    /** Complete constructor and client MIDlet's name for output */
    public KeyStoreDeleteCommand(int index, String clientMIDlet) {
        super(FLAVOR_REQUEST);
        this.index = index;
        // A null MIDlet name becomes "" so later output never prints null.
        this.client = (clientMIDlet == null) ? "" : clientMIDlet;
    }
    
    /** Complete constructor and client MIDlet's name for output */
    public KeyStoreDeleteCommand(String owner, String clientMIDlet) {
        super(FLAVOR_REQUEST);
        this.owner = owner;
        this.client = (clientMIDlet == null) ? "" : clientMIDlet;
    }
    
    /** Copy of passed command */
    public KeyStoreDeleteCommand(KeyStoreDeleteCommand that) {
        // Only the superclass state is copied; index, owner and client keep their defaults.
        super(that);
    }
}
