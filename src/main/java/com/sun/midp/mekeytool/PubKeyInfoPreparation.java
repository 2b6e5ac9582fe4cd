/*
 * Contract for turning a public key, subject name, validity window and domain list into restricted
 * key-store info, failing with CertificateException.
 */
package com.sun.midp.mekeytool;

import com.sun.midp.publickeystore.PublicKeyInfoRestricted;

import java.security.PublicKey;
import java.security.cert.CertificateException;

public interface PubKeyInfoPreparation {
    public PublicKeyInfoRestricted prepare(
            PublicKey pk, String commonName, long notBeforeDate, long notAfterDate, 
            String domainsList) throws CertificateException;
}
