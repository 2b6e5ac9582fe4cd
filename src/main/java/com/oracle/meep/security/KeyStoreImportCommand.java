package com.oracle.meep.security;

import com.sun.midp.publickeystore.PublicKeyInfo;

/**
 * Describes keystore import operation:
 *   importing a public key described by PublicKeyInfo
 */
public class KeyStoreImportCommand extends KeyStoreCommand {
    public byte[] encoded;
    public String passwd;
    public String client;

    /** Default constructor */
    public KeyStoreImportCommand() {
        super(FLAVOR_REQUEST);
    }

    /** Copy fields from passed PublicKeyInfo-described PublicKey */
    public KeyStoreImportCommand(PublicKeyInfo pki) {
        super(FLAVOR_REQUEST);
        this.encoded = pki.getEncoded();
        // The password is turned into a String only when present, so null stays null.
        this.passwd = (pki.getPasswd() == null) ? null : new String(pki.getPasswd());
        this.client = pki.getClient();
        // A null client is stored as "" to match the other keystore commands.
        if (this.client == null) {
            this.client = "";
        }
    }

    /** Copy of passed command */
    public KeyStoreImportCommand(KeyStoreImportCommand that) {
        // Only superclass state is copied; encoded, passwd and client stay null.
        super(that);
    }
    
}
