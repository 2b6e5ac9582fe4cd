/*
 * Stub preparer for DSA keys: a lazily created shared instance whose prepare call never builds key
 * info and always rejects the key with a CertificateException, whatever arguments are passed.
 */
package com.sun.midp.mekeytool;

import com.sun.midp.publickeystore.PublicKeyInfoRestricted;

import java.security.PublicKey;
import java.security.cert.CertificateException;

public class DSAKeyInfoPreparation implements PubKeyInfoPreparation {
    
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static DSAKeyInfoPreparation instance;
    
    public static DSAKeyInfoPreparation getInstance() {
        if (instance == null) {
            instance = new DSAKeyInfoPreparation();
        }
        return instance;
    }
    
    public PublicKeyInfoRestricted prepare(
            PublicKey pk, String commonName, long notBeforeDate, long notAfterDate, 
            String filePath) throws CertificateException {
        throw new CertificateException("DSA algorithm is not supported");
    }
    
}
