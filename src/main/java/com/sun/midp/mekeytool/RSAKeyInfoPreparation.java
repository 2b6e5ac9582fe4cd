/*
 * Converts an RSA public key into a restricted RSA key-store entry: the modulus is normalized to a
 * multiple of 8 bytes, the exponent is kept as its big-endian bytes, and both go to init with the
 * name, validity window and domains.
 */
package com.sun.midp.mekeytool;

import com.sun.midp.publickeystore.PublicKeyInfoRestricted;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;

public class RSAKeyInfoPreparation implements PubKeyInfoPreparation {
    
    private static RSAKeyInfoPreparation instance;
    
    public static RSAKeyInfoPreparation getInstance() {
        if (instance == null) {
            instance = new RSAKeyInfoPreparation();
        }
        return instance;
    }
    
    public PublicKeyInfoRestricted prepare(
            PublicKey pk, String commonName, long notBeforeDate, long notAfterDate, 
            String domainsList) throws CertificateException {
        RSAPublicKey rsak = (RSAPublicKey)pk;
        Object []key = new Object[2];
        
        byte []bytes = rsak.getModulus().toByteArray();
        // Counts leading zero bytes, such as the sign byte BigInteger adds when the top bit is
        // set, so they are left out of the padded length.
        int eliderLen = 0;
        while (eliderLen < bytes.length && bytes[eliderLen] == 0) {
            eliderLen++;
        }
        
        // Rounds the significant length up to a multiple of 8: 129 bytes with one leading zero
        // gives 128, and 63 significant bytes give 64.
        int totalLen = ((bytes.length-eliderLen+7)/8)*8;
        byte []m = new byte[totalLen];
        
        // Copies right-aligned from the last byte, so stripped zeros fall off the front and any
        // padding stays zero at the front.
        for (int i = bytes.length-1, j = m.length-1; i >= 0 && j >= 0; i--, j--) {
            m[j] = bytes[i];
        }
        key[0] = m;
        
        key[1] = rsak.getPublicExponent().toByteArray();
        
        PublicKeyInfoRestricted publicKeyInfoRestricted = PublicKeyInfoRestricted.getInstance("RSA");
        if (publicKeyInfoRestricted != null) {
            publicKeyInfoRestricted.init(
                    commonName, notBeforeDate, notAfterDate, key, domainsList, true, true);
        }
        // Null when getInstance yields no RSA holder.
        return publicKeyInfoRestricted;
    }
    
}
