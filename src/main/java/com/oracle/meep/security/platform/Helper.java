/*
 * Builds PublicKeyInfoBase records for the ME keystore from a JCA keystore (JKS first, then
 * PKCS12) or from a PEM/DER file, and encrypts passwords with AES. getPki(ImportCmd) reads an
 * entry through getEntryFromKS, inherited from ProxyHelper. It hands that entry to getPki(Entry,
 * ...), which packages the certificate or a rebuilt PKCS12 blob and fills in the owner, validity
 * period, hash and file name. If reading a keystore fails, it falls back to loading the raw file
 * content. Every failure surfaces as a CertificateException.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.ProxyHelper;
import com.sun.midp.publickeystore.PublicKeyInfoBase;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import java.util.Base64;

public class Helper extends ProxyHelper {

    /**
     * Get PublicKeyInfoBase implementation from cmd parameters.
     *
     * @param cmd - import parameters.
     * @return PublicKeyInfoBase implementation.
     * @throws CertificateException - exception in case of incorrect input
     * parameters.
     */
    public static PublicKeyInfoBase getPki(ImportCmd cmd) throws CertificateException {
        KeyStore.Entry entry = null;
        PublicKeyInfoBase pki;

        try {
            try {
                // JKS is tried first. An IOException caused by UnrecoverableKeyException aborts at
                // once. When a key password was given, the exception is rethrown to the outer
                // handler, which goes straight to the DER/PEM fallback. Only without a key
                // password is PKCS12 tried next.
                entry = getEntryFromKS(INFORM.JKS, cmd);
            } catch (IOException exc) {
                if (exc.getCause() instanceof UnrecoverableKeyException) {
                    throw new CertificateException(exc.getMessage());
                } else if (cmd.keyPassword != null) {
                    throw exc;
                } else /*Try PKCS12 format*/ {
                    entry = getEntryFromKS(INFORM.PKCS12, cmd);
                }
            }
            pki = getPki(entry, cmd.keyPassword, cmd.alias,
                    cmd.meKeyStoreFilename);
            // The key password is stored as bytes in the platform default charset.
            if (cmd.keyPassword != null) {
                pki.setPasswd(cmd.keyPassword.getBytes());
            }
            pki.setClient(cmd.client);

        } catch (IOException exc) {
            // An IOException from the PKCS12 attempt, or one rethrown from the JKS attempt, leads
            // to the fallback that hands the whole file content to PublicKeyInfoBase. An
            // UnrecoverableKeyException cause still aborts.
            if (exc.getCause() instanceof UnrecoverableKeyException) {
                throw new CertificateException(exc.getMessage());
            } else /* Try DER/PEM. */ {
                try {
                    final byte[] content = getBytesFromFile(cmd.jcaKeystoreFilename);
                    pki = new PublicKeyInfoBase(content);
                    if (cmd.keyPassword != null) {
                        pki.setPasswd(cmd.keyPassword.getBytes());
                    }
                    pki.setClient(cmd.client);
                } catch (Exception ex) {
                    throw new CertificateException(
                            "Certificate can not be put in the platform storage:"
                            + ex.getMessage()
                    );
                }
            }
        } catch (Exception e
        ) {
            // Any other exception, including the CertificateException thrown by the entry-based
            // getPki, is rewrapped keeping only its message.
            throw new CertificateException(e.getMessage());
        }

        return pki;
    }

    /**
     * Get PublicKeyInfoBase implementation from KeyStore entry.
     *
     * @param e - a non-null entry.
     * @param password password protecting the private key, or null to use the certificate only.
     * @param alias for the PKCS12 keystore.
     * @param filename Name of the <code>PEM</code> / <code>DER</code> file.
     * @return PublicKeyInfoBase implementation.
     * @throws java.security.cert.CertificateException
     */
    public static PublicKeyInfoBase getPki(KeyStore.Entry e,
            String password, String alias, String filename)
            throws CertificateException {
        PublicKeyInfoBase pki = null;
        X509Certificate cert = null;
        String pem = null;

        try {
            // For a private-key entry without a password, only the certificate's DER encoding is
            // kept. With a password, the key and its chain are written under alias into a new
            // in-memory PKCS12 keystore, protected by that same password, and the serialized
            // keystore is used.
            if (e instanceof KeyStore.PrivateKeyEntry) {
                final KeyStore.PrivateKeyEntry pe = (KeyStore.PrivateKeyEntry) e;
                cert = (X509Certificate) pe.getCertificate();
                final byte[] pkcs12;
                if (password == null) {
                    pkcs12 = cert.getEncoded();
                } else {
                    final PrivateKey privateKey = pe.getPrivateKey();
                    final KeyStore ks = KeyStore.getInstance("pkcs12");
                    // Loading with nulls initialises an empty keystore; setKeyEntry would fail on
                    // an unloaded one.
                    ks.load(null, null);
                    ks.setKeyEntry(alias, privateKey, password.toCharArray(), pe.getCertificateChain());
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ks.store(bos, password.toCharArray());
                    pkcs12 = bos.toByteArray();
                }
                pki = new PublicKeyInfoBase(pkcs12);
            } else if (e instanceof KeyStore.TrustedCertificateEntry) {
                final KeyStore.TrustedCertificateEntry ce = (KeyStore.TrustedCertificateEntry) e;
                cert = (X509Certificate) ce.getTrustedCertificate();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filename);
                    // The file is read with a single read sized by available(). Its text is reused
                    // as-is only if it begins with the BEGIN CERTIFICATE marker. DER content or
                    // any read error leaves pem null, so a PEM text is built from the certificate
                    // below.
                    final byte[] b = new byte[fis.available()];
                    fis.read(b);
                    final String s = new String(b);
                    if (s.startsWith("-----BEGIN CERTIFICATE-----")) {
                        pem = s;
                    }
                } catch (Exception xe) {
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                if (pem == null) {
                    // The MIME encoder wraps the Base64 text into 76-character lines separated by
                    // '\n'. The extra "\n" puts the END marker on its own line.
                    final String payload = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(cert.getEncoded()) + "\n";
                    pem = "-----BEGIN CERTIFICATE-----" + "\n"
                            + payload
                            + "-----END CERTIFICATE-----"
                            + "\n";
                }
                pki = new PublicKeyInfoBase(pem);
            }
            // The owner starts as the subject name from getName() and is checked by checkDn. It is
            // then passed through delimiterChange with ',' and ';' before the hash and file name
            // are derived from it.
            pki.setOwner(cert.getSubjectX500Principal().getName());
            checkDn(pki.getOwner());
            pki.setOwner(delimiterChange(pki.getOwner(), ',', ';'));
            pki.setNotBefore(cert.getNotBefore().getTime());
            pki.setNotAfter(cert.getNotAfter().getTime());
            // The hash is taken over the DER encoding of the adjusted owner name, re-parsed by
            // X500Principal and ordered by sortASN1DN. setHash must come before setFileName,
            // because the file name is getHash() rendered by longToString with 8, followed by
            // ".0".
            pki.setHash(getHash(sortASN1DN(new X500Principal(pki.getOwner()).getEncoded())));
            pki.setFileName(PublicKeyInfoBase.longToString(
                    pki.getHash(), 8) + ".0");
        } catch (Exception exc) {
            throw new CertificateException("Certificate can not be put in the platform storage:"
                    + exc.getMessage());
        }
        return pki;
    }

    /**
     * Encrypts the password with AES/CBC; the result is the random IV followed by the ciphertext.
     */
    public static byte[] encodePassword(String pwd, final byte[] key) {
        byte[] message = null;
        // A null password or key skips encryption and returns null.
        if (pwd != null && key != null) {
            try {
                final Cipher cr = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Any key length that AES rejects makes Cipher.init throw InvalidKeyException,
                // which is reported as IllegalArgumentException.
                final SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
                final byte[] iv = new byte[16];
                SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
                cr.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
                final byte[] ciphertext = cr.doFinal((pwd).getBytes("UTF-8"));
                // The result is the 16-byte IV followed by the ciphertext. PKCS5 padding rounds
                // the ciphertext up to the next multiple of 16. For example, a 5-byte password
                // gives 16 bytes of ciphertext and 32 in total, and a 16-byte password gives 32
                // and 48.
                message = new byte[iv.length + ciphertext.length];
                System.arraycopy(iv, 0, message, 0, 16);
                System.arraycopy(ciphertext, 0, message, 16, ciphertext.length);
            } catch (InvalidKeyException ie) {
                throw new IllegalArgumentException("key argument does not contain a valid AES key");
            } catch (UnsupportedEncodingException ee) {
                throw new IllegalArgumentException("incorrect password encoding");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unexpected exception during encryption", e);
            }
        }
        return message;
    }
}
