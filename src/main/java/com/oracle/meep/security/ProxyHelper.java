/*
 * Parses command-line arguments for the list, delete, export and import commands into small
 * command objects, and provides the key and certificate helpers those commands use. Each parser
 * skips args[0], rejects repeated options through checkDuplicate, and checks values such as
 * -version and -number before returning. Import tries a keystore of the platform default type,
 * then PKCS12, then a single certificate file, all read from the file named in ImportCmd; it may
 * change that object's alias and keystorePassword fields along the way. Other helpers read and
 * write whole files, check and rewrite distinguished-name strings, sort the RDN sets of a
 * DER-encoded name, and turn bytes into hex or a 32-bit value taken from SHA-1.
 */
package com.oracle.meep.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyHelper {

    public static final String defaultAppDir = "./appdb/certs";
    public static final String defaultKeystoreFilename = "_main.ks";
    public static final String DEFAULT_KEYSTORE_PROPERTY = "default.keystore";
    public static final String FULL_VERSION = "full";
    public static final String RESTRICTED_VERSION = "restricted";
    /**
     * The version every command object starts with when no -version option is given.
     */
    public static final String DEFAULT_VERSION = FULL_VERSION;
    /**
     * getEntryFromKS passes PKCS12 to KeyStore.getInstance when the PKCS12 format is requested.
     */
    protected static final String JKS = "jks";
    protected static final String PKCS12 = "pkcs12";
    protected static final String PEM = "pem";
    protected static final String DER = "der";
    
    /**
     * Input format selector; getEntryFromKS only tells PKCS12 apart from the rest, and any other
     * value loads the platform default keystore type.
     */
    public enum INFORM {
        JKS,
        PKCS12,
        PEM,
        DER
    };

    /**
     * Records arg in list and returns true, or throws UsageException when arg was already
     * recorded. It never returns false, so the callers' if tests always pass and the call acts as
     * a repeat guard. The list is changed in place, so each parser keeps its own.
     */
    static public boolean checkDuplicate(List<String> list, String arg) throws UsageException {
        if (list.contains(arg)) {
            throw new UsageException("Option " + arg + " is duplicated.");
        } else {
            list.add(arg);
            return true;
        }
    }

    /**
     * Reads an entry from the java keystore, falling back to a PKCS12
     * keystore and then to a plain certificate file
     *
     * @throws CertificateException
     * @throws IOException
     */
    public static KeyStore.Entry importKeyFromJcaKeystore(ImportCmd cmd) throws
            CertificateException, IOException {
        // The first attempt uses the platform default keystore type. An IOException from a wrong
        // format or store password moves on to the PKCS12 attempt; a CertificateException from
        // getEntryFromKS is not caught and propagates at once.
        try {
            return getEntryFromKS(INFORM.JKS, cmd);
        } catch (IOException e) {
            // getEntryFromKS wraps UnrecoverableKeyException, a wrong key password, in an
            // IOException; the store did open, so the fallback stops and the error is reported as
            // a CertificateException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new CertificateException(e);
            }
            try {
                return getEntryFromKS(INFORM.PKCS12, cmd);
            } catch (IOException e1) {
                // Last resort: the same file is read as one X.509 certificate, and whatever
                // getCertFromFile throws reaches the caller. A missing file therefore fails all
                // three attempts and ends with the file-not-found error.
                return new KeyStore.TrustedCertificateEntry(getCertFromFile(cmd));
            }
        }
    }

    /**
     * Opens cmd.jcaKeystoreFilename and returns the private-key entry when keyPassword is set, or
     * else a trusted-certificate entry for cmd.alias. IOExceptions pass through so
     * importKeyFromJcaKeystore can fall back; other failures become CertificateException.
     */
    protected static KeyStore.Entry getEntryFromKS(INFORM inform, ImportCmd cmd)
            throws IOException, CertificateException {
        FileInputStream fis = null;
        KeyStore.Entry entry = null;
        // Opened before the try, so a FileNotFoundException escapes directly as an IOException.
        fis = new FileInputStream(new File(cmd.jcaKeystoreFilename));
        try {
            KeyStore ks = KeyStore.getInstance((inform.compareTo(INFORM.PKCS12) == 0) ? PKCS12 : KeyStore.getDefaultType());
            if (cmd.keystorePassword == null) {
                ks.load(fis, null);
            } else {
                ks.load(fis, cmd.keystorePassword.toCharArray());
            }
            // With no -alias, a PKCS12 store uses the last alias its enumeration yields, and that
            // alias is written back into cmd.
            if (cmd.alias == null && inform.compareTo(INFORM.PKCS12) == 0) {
                for (Enumeration e = ks.aliases(); e != null && e.hasMoreElements();) {
                    cmd.alias = (String) e.nextElement();
                }
            }
            if (cmd.keyPassword != null) {
                KeyStore.PrivateKeyEntry pkEntry;
                KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(cmd.keyPassword.toCharArray());
                // The cast throws ClassCastException if the alias holds another entry type; the
                // broad catch below turns that into a CertificateException. A null result from
                // getEntry is caught by the check after the finally block.
                pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(cmd.alias, pp);
                entry = pkEntry;
            } else {
                X509Certificate cert = (X509Certificate) ks.getCertificate(cmd.alias);
                if (cert == null) {
                    // Caught by the generic handler below and rethrown as a CertificateException
                    // carrying this message.
                    throw new KeyStoreException("Alias \"" + cmd.alias + "\" is not found.");
                }
                entry = new KeyStore.TrustedCertificateEntry(cert);
                // Side effect the caller can see: after a certificate-only read, cmd no longer
                // carries a store password.
                cmd.keystorePassword = null;
            }
        } catch (IOException e) {
            // Rethrown unchanged so a wrong format or store password reaches the caller's fallback
            // instead of the generic handler below.
            throw e;
        } catch (UnrecoverableKeyException e) {
            // Wrapped as an IOException with the cause kept; importKeyFromJcaKeystore checks
            // getCause to stop its fallback here.
            throw new IOException("Key password is incorrect (" + cmd.keyPassword + ")", e);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ProxyHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (entry == null) {
            throw new CertificateException("Certificate is not found");
        }
        return entry;
    }

    /**
     * CertificateFactory reads the first certificate in the file, DER or PEM encoded; any parsing
     * error becomes a CertificateException with the original message.
     */
    private static X509Certificate getCertFromFile(ImportCmd cmd)
            throws CertificateException, IOException {
        FileInputStream fis = null;
        X509Certificate cert = null;
        fis = new FileInputStream(new File(cmd.jcaKeystoreFilename));
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(fis);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        } finally {
            fis.close();
        }
        if (cert == null) {
            throw new CertificateException("Certificate is not found");
        }
        return cert;
    }

    /**
     * Reads a whole file into an array sized from File.length. Files over Integer.MAX_VALUE bytes
     * are refused, and the loop keeps calling read because one call may return fewer bytes than
     * asked.
     */
    protected static byte[] getBytesFromFile(String filename) throws IOException {
        File file = new File(filename);
        InputStream is = new FileInputStream(file);

        // Get the size of the file.
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
            throw new IOException("Too big file");
        }

        byte[] bytes = new byte[(int) length];

        // Read in the bytes.
        int offset = 0, numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Reached when read hit end of stream early, for example when the file shrank after its
        // length was taken.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + filename);
        }
        is.close();
        return bytes;
    }

    /**
     *
     * Changes delimiters in DN String
     */
    protected static String delimiterChange(String in, char from, char to) {
        // Replaces every from character not preceded by a backslash with to; index 0 is always
        // replaced when it matches. Example: with ',' to ';', "a,b\,c" becomes "a;b\,c".
        int i = 0;
        char[] array = in.toCharArray();
        for (i = 0; i < array.length; i++) {
            if (array[i] == from && (i <= 0 || array[i - 1] != '\\')) {
                array[i] = to;
            }
        }
        return new String(array);
    }

    /**
     *
     * Checks DNs (The length of country name should be 2)
     */
    protected static void checkDn(String dn) throws CertificateException {
        String field;
        // Used as an exact length: the check below rejects both shorter and longer values.
        int MINIMUM_LENGTH_OF_COUNTRY_NAME = 2;

        // The C value is looked up with comma separators first. The semicolon form is used when no
        // comma-separated C exists, or when the comma result took in a semicolon and a
        // semicolon-separated C exists: for "C=US;O=Org" the comma lookup gives "US;O=Org", the
        // semicolon lookup "US".
        field = getFieldOfDn(dn, "C", ",");
        if (field == null || (field.indexOf(';') >= 0 && getFieldOfDn(dn, "C", ";") != null)) {
            field = getFieldOfDn(dn, "C", ";");
        }
        // A DN without a C field passes unchecked.
        if (field == null) {
            return;
        }
        if (field.length() != MINIMUM_LENGTH_OF_COUNTRY_NAME) {
            throw new CertificateException("length of the Country Name field(C)"
                    + " shall be " + MINIMUM_LENGTH_OF_COUNTRY_NAME + " instead of " + field.length()
                    + " DN = \"" + dn + "\"");
        }
    }

    /**
     * Returns the value of field from after "field=" up to the next unescaped separator or the end
     * of the string. A match not at index 0 must be preceded by the separator, so in "OC=x,C=US"
     * only ",C=" counts. Example: ("CN=Foo,C=US", "C", ",") finds ",C=" at 6, finds no later
     * comma, and returns from 9 to the end, "US".
     */
    private static String getFieldOfDn(String dnString, String field, String separator) {
        int i = 0;
        int j = 0;
        String extendedField = field + "=";
        i = dnString.indexOf(extendedField);
        if (i < 0) {
            return null;
        }
        if (i > 0) {
            extendedField = separator + extendedField;
            i = dnString.indexOf(extendedField);
            if (i < 0) {
                return null;
            }
        }
        j = dnString.indexOf(separator, i + 1);
        // A separator preceded by a backslash is escaped and skipped; the search continues past
        // it.
        while (j > 0 && dnString.charAt(j - 1) == '\\') {
            j = dnString.indexOf(separator, j + 1);
        }
        if (j < 0) {
            //not found
            return dnString.substring(i + extendedField.length());
        } else {
            return dnString.substring(i + extendedField.length(),
                    j);
        }
    }

    /**
     * Lexicographic sort of ASN1 DN inside DN in bytearray format. Returns
     * a new array
     */
    protected static byte[] sortASN1DN(byte[] dnEncoded) {
        // Rebuilds the encoding with its RDN SETs (tag 0x31) in ascending byte order. Each SET's
        // start is recorded in indexes, kept sorted by insertion as SETs are found. The header is
        // then copied, followed by each SET in sorted order, into an array the same length as the
        // input.
        byte[] newEncoded = null;
        int i = 0;
        int j = 0;
        int k = 0;
        // indexes has room for this many RDN start positions.
        int maxRDN = 10;
        int RDNcounter = 0;
        int[] indexes = new int[maxRDN];
        int DNlength = dnEncoded.length;
        int startOfRDN = 0;

        i = 0;
        // The tag and length of an outer SEQUENCE are skipped, so its length byte is never read as
        // an RDN start.
        if (DNlength > 1 && dnEncoded[0] == 0x30) {
            // Long form sets the 0x80 bit, and the low 7 bits count the length bytes that follow.
            // For 30 81 xx the scan starts at 3; for a short form such as 30 1F it starts at 2.
            i = 2 + (((dnEncoded[1] & 0x80) != 0) ? (dnEncoded[1] & 0x7F) : 0);
        }
        while (i < DNlength) {
            if (dnEncoded[i] == 0x31) {
                // startOfRDN marks where the header ends; the bytes before it are copied
                // unchanged.
                if (startOfRDN == 0) {
                    startOfRDN = i;
                }
                indexes[RDNcounter] = i;
                if (RDNcounter != 0) {
                    // insertion step: move the new RDN back until it is in order
                    for (j = RDNcounter - 1; j >= 0; j--) {
                        // Compares two SETs byte by byte from offset 2, past tag and length, over
                        // the shorter content; bytes compare as signed Java values. If greater, j
                        // = 0 and the outer j-- end the walk; if smaller, the two swap and the
                        // walk goes back; if equal over the shared length, nothing swaps and the
                        // earlier pair is compared.
                        for (k = 2; k < Math.min(dnEncoded[indexes[j + 1] + 1], dnEncoded[indexes[j] + 1]) + 2; k++) {
                            if (dnEncoded[indexes[j + 1] + k] > dnEncoded[indexes[j] + k]) {
                                j = 0;
                                break;
                            } else if (dnEncoded[indexes[j + 1] + k] < dnEncoded[indexes[j] + k]) {
                                int helper = indexes[j];
                                indexes[j] = indexes[j + 1];
                                indexes[j + 1] = helper;
                                break;
                            }
                        }
                    }
                }
                // Jumps over the whole SET using its single length byte, so 0x31 bytes inside it
                // are not taken as new RDNs.
                i = i + dnEncoded[i + 1] + 2;
                RDNcounter++;
            } else {
                i++;
            }
        }

        newEncoded = new byte[DNlength];

        for (i = 0; i < startOfRDN; i++) {
            newEncoded[i] = dnEncoded[i];
        }
        k = i;
        // Appends each SET, tag and length included, in sorted order; k keeps running from the end
        // of the header.
        for (i = 0; i < RDNcounter; i++) {
            for (j = 0; j < dnEncoded[indexes[i] + 1] + 2; j++) {
                newEncoded[k++] = dnEncoded[indexes[i] + j];
            }
        }

        return newEncoded;
    }

    /**
     * Converts bytes array to hex string
     */
    static public String bytesToHex(byte[] data) {
        // Two upper-case hex digits per byte, high nibble first; the & 0xf drops the sign
        // extension of negative bytes. Example: {0x0A, (byte) 0xFF} gives "0AFF"; an empty array
        // gives "".
        char[] intToHex = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            out.append(intToHex[(data[i] >> 4) & 0xf]);
            out.append(intToHex[data[i] & 0xf]);
        }
        return out.toString();
    }

    /**
     * Creates a long hash from the first four bytes of the SHA1 digest
     */
    protected static long getHash(byte[] dn) {
        // Builds an unsigned 32-bit value from SHA-1 digest bytes 0 to 3, with byte 0 lowest: a
        // digest starting 12 34 56 78 gives 0x78563412. Each mask keeps one byte of the
        // sign-extended product. Any exception yields 0.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
            md.update(dn);
            byte[] res = md.digest();
            return ((long) (0xFF & (long) res[0])
                    + (long) (0xFF00 & (long) res[1] * 0x100)
                    + (long) (0xFF0000 & (long) res[2] * 0x100 * 0x100)
                    + (long) (0xFF000000L & (long) res[3] * 0x100 * 0x100 * 0x100));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Parses export options from args[1] on. Value options take the next element; a missing one
     * raises ArrayIndexOutOfBoundsException, and the handler steps i back to name the option. Both
     * -number and -out must be given.
     */
    public static ExportCmd getExpCommand(String[] args) throws UsageException {
        ExportCmd command = new ExportCmd();
        List<String> options = new ArrayList<String>();
        int i;
        for (i = 1; i < args.length; i++) {
            try {
                if (args[i].equals("-MEkeystore")) {
                    if (checkDuplicate(options, "-MEkeystore")) {
                        command.meKeyStoreFilename = args[++i];
                    }
                } else if (args[i].equals("-client")) {
                    if (checkDuplicate(options, "-client")) {
                        command.client = args[++i];
                    }
                } else if (args[i].equals("-out")) {
                    if (checkDuplicate(options, "-out")) {
                        command.outFilename = args[++i];
                    }
                }
                else if (args[i].equals("-number")) {
                    if (checkDuplicate(options, "-number")) {
                        try {
                            command.number = Integer.parseInt(args[++i]);
                        } catch (NumberFormatException  ex) {
                            // i was already advanced, so args[i] is the rejected value.
                            throw new UsageException("Invalid number for the -number argument: " + args[i]);
                        }
                    }
                } else if (args[i].equals("-version")) {
                    if (checkDuplicate(options, "-version")) {
                        command.version = checkVersion(args[++i]);
                    }
                } else {
                    throw new UsageException("Invalid argument for import command: " + args[i]);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new UsageException("Missing value for " + args[--i]);
            }
        }
        // -number must be positive; the field starts at 0, so leaving the option out also fails
        // here.
        if (command.number <= 0) {
            throw new UsageException("Wrong value for -number argument:" + command.number);
        }
        if (command.outFilename == null || command.outFilename.isEmpty()) {
            throw new UsageException("Wrong value for -out argument:" + command.outFilename);
        }
        return command;
    }
    
    /**
     * Accepts full or restricted in any letter case and returns it lower-cased, for example "FULL"
     * gives "full"; anything else throws UsageException.
     */
    static String checkVersion(String version) throws UsageException {
        if ((version.compareToIgnoreCase(FULL_VERSION) == 0) || (version.compareToIgnoreCase(RESTRICTED_VERSION) == 0)) {
            return version.toLowerCase();
        } else {
            throw new UsageException("Invalid value of the -version argument: " + version);
        }
    }
    /**
     * Parses import options; no required-option check follows the loop, so any field left out
     * stays null or at its default.
     */
    public static ImportCmd getCommand(String[] args) throws UsageException {
        ImportCmd command = new ImportCmd();
        List<String> options = new ArrayList<String>();
        int i;
        for (i = 1; i < args.length; i++) {
            try {
                if (args[i].equals("-MEkeystore")) {
                    if (checkDuplicate(options, "-MEkeystore")) {
                        command.meKeyStoreFilename = args[++i];
                    }
                } else if (args[i].equals("-keystore")) {
                    if (checkDuplicate(options, "-keystore")) {
                        command.jcaKeystoreFilename = args[++i];
                    }
                } else if (args[i].equals("-storepass")) {
                    if (checkDuplicate(options, "-storepass")) {
                        command.keystorePassword = args[++i];
                    }
                } else if (args[i].equals("-keypass")) {
                    if (checkDuplicate(options, "-keypass")) {
                        command.keyPassword = args[++i];
                    }
                } else if (args[i].equals("-alias")) {
                    if (checkDuplicate(options, "-alias")) { 
                        command.alias = args[++i];
                    }
                } else if (args[i].equals("-client")) {
                    if (checkDuplicate(options, "-client")) {
                        command.client = args[++i];
                    }
                } else if (args[i].equals("-version")) {
                    if (checkDuplicate(options, "-version")) {
                        command.version = checkVersion(args[++i]);
                    }
                } else if (args[i].equals("-domain")) {
                    // -domain and its value are skipped without being stored or checked for
                    // repeats.
                    i++;
                } else if (args[i].equals("-proxy")) {
                    if (checkDuplicate(options, "-proxy")) {
                        // -proxy is a flag with no value.
                        command.hasProxy = true;
                    }
                } else {
                    throw new UsageException("Invalid argument for import command: " + args[i]);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new UsageException("Missing value for " + args[--i]);
            }
        }
        return command;
    }

    /**
     * Writes data over filename, creating the file if needed. IOExceptions are only logged, so the
     * caller is not told whether the write succeeded.
     */
    public static void putDataIntoFile(byte[] data, String filename) {
        FileOutputStream fos = null;
        try {
            File newFile = new File(filename);
            if (!newFile.exists()) {
                newFile.createNewFile();
            }
            fos = new FileOutputStream(newFile);
            fos.write(data);
            fos.flush();
        } catch (IOException ex) {
            Logger.getLogger(ProxyHelper.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ProxyHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Parses list options with the same loop as the other parsers; -domain is skipped with its
     * value and -proxy sets a flag.
     */
    public static ListCmd getListCommand(String[] args) throws UsageException {
        ListCmd command = new ListCmd();
        List<String> options = new ArrayList<String>();
        int i;
        for (i = 1; i < args.length; i++) {
            try {
                if (args[i].equals("-MEkeystore")) {
                    if (checkDuplicate(options, "-MEkeystore")) {
                        command.meKeyStoreFilename = args[++i];
                    }
                } else if (args[i].equals("-client")) {
                    if (checkDuplicate(options, "-client")) {
                        command.client = args[++i];
                    }
                } else if (args[i].equals("-domain")) {
                    ++i;
                } else if (args[i].equals("-version")) {
                    if (checkDuplicate(options, "-version")) {
                        command.version = checkVersion(args[++i]);
                    }
                } else if (args[i].equals("-proxy")) {
                    if (checkDuplicate(options, "-proxy")) {
                        command.hasProxy = true;
                    }
                } else {
                    throw new UsageException("Invalid argument for the list command: " + args[i]);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new UsageException("Missing value for " + args[--i]);
            }
        }
        return command;
    }

    /**
     * Parses delete options; exactly one of -owner and -number must be given, and -number must be
     * positive. numberGiven tracks -number because the field's default of 0 cannot mark absence.
     */
    public static DeleteCmd getDeleteCommand(String[] args) throws UsageException {
        boolean numberGiven = false;
        DeleteCmd command = new DeleteCmd();
        List<String> options = new ArrayList<String>();
        int i;
        for (i = 1; i < args.length; i++) {
            try {
                if (args[i].equals("-MEkeystore")) {
                    if (checkDuplicate(options, "-MEkeystore")) {
                        command.meKeyStoreFilename = args[++i];
                    }
                } else if (args[i].equals("-client")) {
                    if (checkDuplicate(options, "-client")) {
                        command.client = args[++i];
                    }
                } else if (args[i].equals("-owner")) {
                    // The return value is ignored; only the repeat check matters here.
                    checkDuplicate(options, "-owner");
                    StringBuffer subject = new StringBuffer();
                    // The owner subject is every following argument up to the next one starting
                    // with "-" or the end of args, joined by single spaces.
                    for (++i; i < args.length && !args[i].startsWith("-"); ++i) {
                        subject.append(args[i] + " ");
                    }
                    // The loop stops on the next option or past the end, and stepping back lets
                    // the outer i++ land on that option. Example: "delete -owner CN=A B -client x"
                    // sets owner "CN=A B" and then parses -client. -owner directly followed by an
                    // option gives "", which still counts as given.
                    --i;
                    command.owner = subject.toString().trim();
                } else if (args[i].equals("-number")) {
                    checkDuplicate(options, "-number");
                    numberGiven = true;
                    try {
                        command.number = Integer.parseInt(args[++i]);
                    } catch (NumberFormatException  ex) {
                        throw new UsageException("Invalid number for the -number argument: " + args[i]);
                    }
                } else if (args[i].equals("-version")) {
                    if (checkDuplicate(options, "-version")) {
                        command.version = checkVersion(args[++i]);
                    }
                } else if (args[i].equals("-domain")) {
                    ++i;
                } else if (args[i].equals("-proxy")) {
                    if (checkDuplicate(options, "-proxy")) {
                        command.hasProxy = true;
                    }
                } else {
                    throw new UsageException("Invalid argument for the delete command: " + args[i]);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new UsageException("Missing value for " + args[--i]);
            }
        }
        if (command.owner == null && !numberGiven) {
            throw new UsageException("Neither key -owner or -number was not given");
        }
        if (command.owner != null && numberGiven) {
            throw new UsageException("-owner and -number cannot be used together");
        }
        if (numberGiven && command.number <= 0) {
            throw new UsageException("Wrong value for -number argument:" + command.number);
        }
        return command;
    }

    /**
     * Fields shared by all commands and filled by the parsers; the constructors are
     * package-private, so instances come from this package.
     */
    static public class ListCmd {

        public String meKeyStoreFilename;
        public String client;
        /**
         * Starts as full; the parsers overwrite it only when -version is given.
         */
        public String version = DEFAULT_VERSION;
        public boolean hasProxy = false;

        ListCmd() {
        }
    }

    /**
     * getDeleteCommand makes sure exactly one of owner and number is set.
     */
    static public class DeleteCmd extends ListCmd {

        public String owner;
        public int number;

        DeleteCmd() {
        }
    }

    static public class ExportCmd extends ListCmd {

        public String outFilename;
        public int number;

        ExportCmd() {
        }
    }

    /**
     * Carries the import options; getEntryFromKS may rewrite alias and keystorePassword during an
     * import.
     */
    static public class ImportCmd extends ListCmd {

        public String jcaKeystoreFilename;
        public String keystorePassword;
        public String keyPassword;
        public String alias;
        /**
         * Starts as JKS; getCommand sets neither inform nor isPkcs12.
         */
        public INFORM inform = INFORM.JKS;
        public boolean isPkcs12 = false;

        ImportCmd() {
        }
    }
}
