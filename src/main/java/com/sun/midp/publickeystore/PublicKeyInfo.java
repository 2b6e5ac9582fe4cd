package com.sun.midp.publickeystore;

/**
 * A public key or certificate to be imported into the device key store, with the key password
 * and the security client it is meant for.
 */
public abstract class PublicKeyInfo {
    /** Password protecting the private key, or null. */
    protected byte[] passwd;

    /** Name of the target security client, or null. */
    protected String client;

    /** Returns the bytes sent to the device. */
    public abstract byte[] getEncoded();

    public byte[] getPasswd() {
        return passwd;
    }

    public String getClient() {
        return client;
    }
}
