package com.oracle.meep.security;

import com.sun.midp.publickeystore.PublicKeyInfo;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Keystore command implementor
 */
public interface KeyStoreManager {

    /* Installed public keys */
    /**
     * Imports key from file specified, to be used by the current MIDlet.
     */
    public boolean importKey(String location) throws IllegalArgumentException,
            IOException, CertificateException;

    /**
     * Imports key encoded, to be used by the current MIDlet.
     */
    public boolean importKey(PublicKeyInfo pki) throws IOException,
            CertificateException;

    /**
     * Imports a proxy connection certificate.
     * @throws IOException on write errors.
     * @throws UnsupportedOperationException if the operation is not supported.
     */
    public boolean importProxyConnectionCertificate(PublicKeyInfo cert) 
            throws IOException, CertificateException, 
                UnsupportedOperationException;

    /**
     * Lists installed keys for client MIDlet proection domain specified
     * Returns list of KeyInfo objects
     */
    public List<KeyInfo> list(String domain) throws IOException;

    /**
     * Lists installed keys for all client MIDlets proection domains
     * Returns list of KeyInfo objects
     */
    public List<KeyInfo> list() throws IOException;

    /**
     * Returns list of proxy connection certificates.
     * @throws UnsupportedOperationException if the operation is not supported.
     */
    public List<KeyInfo> listProxyConnectionCertificates() 
            throws IOException, UnsupportedOperationException;
    
    /**
     * Returns clients names list for that at least one key installed
     */
    public List<String> clients() throws IOException;

    /**
     * Deletes client MIDlet key found by protection domain and
     * alias and from all clients the same keys
     * Returns success indication
     */
    public boolean delete(String domain, String alias) throws IOException;

    /**
     * Deletes all installed keys with the given alias from all clients
     * Returns success indication
     */
    public boolean delete(String alias) throws IOException;

    /**
     * Deletes proxy connection certificate identified by its index and domain.
     * Returns success indication
     * @throws UnsupportedOperationException if the operation is not supported.
     */
    public boolean deleteProxyConnectionCertificate(String domain, int index) 
            throws IOException, UnsupportedOperationException;
    /**
     * Deletes client MIDlet key identified by its index and
     * domain  from all clients
     * Returns success indication
     */
    public boolean delete(int index, String domain) throws IOException;

    /**
     * Deletes client MIDlets keys identified by its index from all
     * clients
     * Returns success indication
     */
    public boolean delete(int index) throws IOException;

    /**
     * Exports client MIDlet key found by its domain
     * Returns success indication
     */
    public boolean exportKey(String domain);

}
