package com.sun.midp.publickeystore;

/**
 * Platform key store entry: carries the imported bytes as they are (a DER or PEM certificate, or a
 * PKCS12 of a private key and its chain) together with the owner, validity and file name.
 */
public class PublicKeyInfoBase extends PublicKeyInfo {
    private final byte[] encoded;
    private String owner;
    private long notBefore;
    private long notAfter;
    private long hash;
    private String fileName;

    public PublicKeyInfoBase(byte[] encoded) {
        this.encoded = encoded;
    }

    /** Takes a PEM text, sent as its bytes. */
    public PublicKeyInfoBase(String pem) {
        this(pem.getBytes());
    }

    @Override
    public byte[] getEncoded() {
        return encoded;
    }

    public void setPasswd(byte[] passwd) {
        this.passwd = passwd;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setNotBefore(long notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(long notAfter) {
        this.notAfter = notAfter;
    }

    public long getHash() {
        return hash;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the low <code>len</code> hex digits of the value in lower case, zero-padded; for
     * example longToString(0x1abcdef0L, 8) gives "1abcdef0".
     */
    public static String longToString(long value, int len) {
        String s = "0000000000000000" + Long.toHexString(value);
        return s.substring(s.length() - len);
    }
}
