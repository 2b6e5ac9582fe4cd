package com.oracle.meep.security.restricted;

import com.oracle.meep.security.ProxyHelper;
import com.sun.midp.mekeytool.DSAKeyInfoPreparation;
import com.sun.midp.mekeytool.PubKeyInfoPreparation;
import com.sun.midp.mekeytool.RSAKeyInfoPreparation;
import com.sun.midp.publickeystore.PublicKeyInfoRestricted;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Restricted-crypto helper that reads a certificate from a JCA keystore and turns its public key
 * into an ME keystore entry.
 */
public class Helper extends ProxyHelper {

    /**
     * Labels of the X.520 attribute types 2.5.4.x, indexed by the last
     * byte of the attribute OID.
     */
    private static final String[] AttrLabel = {
        null,       //0
        null,
        null,       //2
        "CN",
        "SN",
        null,       //5
        "C",
        "L",
        "ST",
        "STREET",
        "O",        //10
        "OU"
    };

    private static final String EMAIL_ATTR_LABEL = "EmailAddress";
    /**
     * DER body of the PKCS#9 emailAddress attribute OID, compared byte for byte against attribute
     * types in parseDN.
     */
    private static final byte[] EMAIL_ATTR_OID = {
        0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x01
    };


    /**
     * Get the key stored in a local key store.
     *
     * @param keystoreFilename filename of a JCA keystore file
     * @param keystorePassword password used to protect the keystore
     * @param alias short string ID of the key in the keystore
     * @param keyPassword password used to protect the private key
     *
     * @return ME key object ready to be stored in the ME keystore
     *
     * @exception CertificateException failed to import the key
     */
    public static PublicKeyInfoRestricted importKeyFromJcaKeystore(
            String keystoreFilename, String keystorePassword,
            String alias, String keyPassword)
            throws IOException, CertificateException {
        // The stream is opened before the try, so a missing file surfaces as an IOException rather
        // than a CertificateException.
        FileInputStream is = new FileInputStream(new File(keystoreFilename));
        KeyStore keystore;

        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the keystore without an integrity check instead of failing on
            // null.toCharArray().
            if (keystorePassword == null) {
                keystore.load(is, null);
            } else {
                keystore.load(is, keystorePassword.toCharArray());
            }
        } catch (Exception e) {
            // Every load failure, including a wrong password or an unknown format, is reported as
            // a CertificateException carrying only the message.
            throw new CertificateException(e.getMessage());
        } finally {
            // The stream is closed on both paths, since the keystore is fully loaded into memory
            // at this point.
            is.close();
        }

        return importKeyFromJcaKeystore(keystore, alias, keyPassword);
    }

    /**
     * Get the key stored in a local key store.
     *
     * @param jcaKeyStore JCA Keystore object
     * @param alias short string ID of the key in the keystore
     * @param keyPassword password used to protect the private key
     *
     * @return ME key object ready to be stored in the ME keystore
     *
     * @exception CertificateException failed to import the key
     */
    private static PublicKeyInfoRestricted importKeyFromJcaKeystore(
            KeyStore jcaKeyStore,
            String alias, String keyPassword)
            throws IOException, CertificateException {

        // get an X.509 certificate for the key to be imported to mobile keystore
        X509Certificate cert;
        // A non-X.509 certificate under the alias fails the cast and is reported separately from
        // other lookup errors.
        try {
            // the certificate can be trusted certificate or chain cert
            cert = (X509Certificate)jcaKeyStore.getCertificate(alias);
        } catch (ClassCastException cce) {
            throw new CertificateException("Certificate not X.509 type");
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
        // An alias that is absent from the keystore yields null rather than an exception.
        if (cert == null) {
            throw new CertificateException("Certificate not found");
        }

        // get certificate's raw form and parse
        byte[] certData = cert.getTBSCertificate();
        // Parses the DER TBSCertificate; the subject is found by walking sibling TLVs in their
        // fixed ASN.1 order.
        TLV cd = new TLV(certData, 0);
        String owner;

        try {

            TLV owTLV = cd.child;
            
            // The version field is an explicit [0] tag that is present only for v2 and v3
            // certificates, so it is skipped only when seen.
            if (owTLV.type == 0xa0) {
                owTLV = owTLV.next; // Skip the explicit version tag
            }
            // owTLV is the owner info fragment of certificate
            owTLV = owTLV.next.next.next.next; // Skip 1: serial, 2: signature 3: issuer 4: validity
            // Parse the owner info fragment of certificate to get dnStr.
            owner = Helper.parseDN(certData, owTLV);
        } catch (NullPointerException npe) {
            // A truncated or malformed structure shows up as a null child or next, or as an
            // out-of-range index, so both are mapped to CertificateException.
            throw new CertificateException("TBSCertificate corrupt 1");
        } catch (IndexOutOfBoundsException oobe) {
            throw new CertificateException("TBSCertificate corrupt 2");
        }
                
        // The validity period is kept in epoch milliseconds for the ME key record.
        Date time = cert.getNotBefore();
        long notBefore = time.getTime();
        time = cert.getNotAfter();
        long notAfter = time.getTime();

        //Prepare key in a form for adding to the public key store
        try {

            PubKeyInfoPreparation pkip = null;
            PublicKey publicKey = cert.getPublicKey();
            String algorithm = publicKey.getAlgorithm();
            // Only RSA and DSA keys can be converted; any other algorithm, such as EC, ends the
            // import with an unchecked exception.
            if ("RSA".equals(algorithm)) {
                pkip = RSAKeyInfoPreparation.getInstance();
            } else if ("DSA".equals(algorithm)) {
                pkip = DSAKeyInfoPreparation.getInstance();
            } else {
                throw new RuntimeException("Not supported key " +
                                           "algorithm: " + algorithm);
            }

            // The preparation object builds the final key record from the owner DN, the validity
            // period and the key password.
            return pkip.prepare(publicKey, owner, notBefore, notAfter,
                                keyPassword);

        } catch (ClassCastException cce) {
            throw new RuntimeException("Key in the certificate is not a " +
                                       "supported key");
        }

    }


    /**
     * Parse a DN fragment to extract a readable DN string.
     *
     * @param bytes certificate raw data
     * @param dn DN fragement to be parsed
     */
    private static String parseDN(byte[] bytes, TLV dn) {

        // Builds the subject as label=value pairs joined by ';', for example
        // "CN=Device;O=Example".
        StringBuffer dnStr = new StringBuffer(256);

        // Parse the sequence of RDNs.
        for (TLV rdn = dn.child; rdn != null; rdn = rdn.next) {

            // Parse the RDN. It should always be a single AttributeTypeAndValue.
            if (rdn != dn.child) {
                dnStr.append(";");
            }
            // Takes only the first AttributeTypeAndValue of each RDN; any other values in a
            // multi-valued RDN are ignored.
            TLV attr = rdn.child.child;

            // Three body bytes 0x55 0x04 x encode the X.520 OID 2.5.4.x, and x indexes AttrLabel,
            // so 0x55 0x04 0x03 maps to "CN".
            if ((attr.length == 3)
                    && (bytes[attr.valueOffset] == (byte) 0x55)
                    && (bytes[attr.valueOffset + 1] == (byte) 0x04)) {
                // Masked to 0..255, so the table bound check below is the only range check needed.
                int val = bytes[attr.valueOffset + 2] & 0xff;
                if(val < AttrLabel.length && AttrLabel[val] != null) {
                    // If the attr is in the attr table, we use the human-readable label
                    dnStr.append(AttrLabel[val]);
                } else {
                    // Use the hex value as last resort.
                    dnStr.append(TLV.hexEncode(bytes, attr.valueOffset,
                            attr.length, -1));
                }
            } else if (TLV.byteMatch(bytes, attr.valueOffset, attr.length,
                    EMAIL_ATTR_OID, 0, EMAIL_ATTR_OID.length)) {
                dnStr.append(EMAIL_ATTR_LABEL);
            } else {
                // Use the hex value as last resort.
                dnStr.append(TLV.hexEncode(bytes, attr.valueOffset,
                        attr.length, -1));
            }
            dnStr.append("=");
            attr = attr.next;

            // Get the value, types are defined by DirectoryString
            if ((attr.type == 0x13) || (attr.type == 0x14) || // printstr and teletex
                    (attr.type == 0x0C) || (attr.type == 0x16) || // utf-8, and ia5str (ascii)
                    (attr.type == 0x1C)) {                        // univstr (utf-32)
                try {
                    // The bytes are decoded as UTF-8 for every listed string type; that is exact
                    // for UTF-8 and for ASCII-range PrintableString and IA5String, but not for
                    // Teletex or UniversalString bytes.
                    dnStr.append(new String(bytes, attr.valueOffset, attr.length, "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    // UTF-8 is always supported by the JVM, so this branch only wraps a checked
                    // exception.
                    throw new RuntimeException(uee.toString());
                }
            } else {
                // If we can't display the attr as a string, we show a hex
                // octet string. If it isn't an octet string, it should be a
                // BMPstring, which is too big to insert into a byte array
                // and is unlikely to be used as a C&D value anyway.
                dnStr.append(TLV.hexEncode(bytes, attr.valueOffset, attr.length, -1));
            }
        }
        return dnStr.toString();
    }

}
