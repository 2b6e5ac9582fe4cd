package com.oracle.meep.security;

/**
 * Describes keystore export operation:
 *   export public key;
 */
public class KeyStoreExportCommand extends KeyStoreCommand {
    public int index;
    public String client;

    /**
     * Stays null unless a result is built with a non-null body.
     */
    public byte[] body = null;

    /** Default constructor */
    public KeyStoreExportCommand() {
        super(FLAVOR_REQUEST);
    }

    /** Complete constructor and client MIDlet's name for output */
    public KeyStoreExportCommand(int index, String client) {
        super(FLAVOR_REQUEST);
        this.index = index;
        this.client = (client == null) ? "" : client;
    }

    /** Copy of passed command with a copy of body and a set status */
    public KeyStoreExportCommand(KeyStoreExportCommand that, byte[] body) {
        this(that);
        // Status 1 marks a command carrying a result.
        status = STATUS_OK;
        if (body != null) {
            // The body is copied, so later changes to the caller's array do not reach this
            // command.
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, body.length);
        }
    }

    /** Copy of passed command */
    private KeyStoreExportCommand(KeyStoreExportCommand that) {
        // Copies only superclass state; index and client stay at their defaults.
        super(that);
    }

    /** Returns body array */
    public byte[] getBody() {
        return body;
    }
}
