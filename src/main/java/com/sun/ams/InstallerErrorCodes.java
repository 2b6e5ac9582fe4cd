package com.sun.ams;

/**
 * Installer result codes reported through SuiteInstallerProgressListener.done, where 0 means
 * success. The numbering has gaps (3, 22 to 24, 67, 68, 71, 73 to 84, 91 to 99), so a code's value
 * must not be assumed from its position in the list. Codes from 100 upward cover runtime and
 * environment failures such as a locked JAR, cancellation, IO errors and blacklisting, rather than
 * problems in the descriptor or certificate. Existing values are compared as plain ints by
 * callers, so renumbering one changes what every receiver reports.
 */
public interface InstallerErrorCodes {

    /**
     * Installation finished successfully
     */
    public static final int NO_ERROR = 0;

    /**
     * The JAD or JAR server could not be found
     */
    public static final int JAD_SERVER_NOT_FOUND = 1;

    /**
     * The JAD or JAR was not found on the server
     */
    public static final int JAD_NOT_FOUND = 2;

    /**
     * Jar is not signed but signature is required for installtion
     */ 
    public static final int MISSING_PROVIDER_CERT = 4;

    /**
     * The certificate used to sign the suite is not valid
     */
    public static final int CORRUPT_PROVIDER_CERT = 5;

    /**
     * The JAR was signed with an unknown CA
     */
    public static final int UNKNOWN_CA = 6;

    /**
     * Failed to parse the provider certificate chain
     */
    public static final int INVALID_PROVIDER_CERT = 7;

    /**
     * The JAR signature is not valid
     */
    public static final int CORRUPT_SIGNATURE = 8;

    /**
     * The package digest does not match the download hash
     */
    public static final int INVALID_SIGNATURE = 9;

    /**
     * The JAR ceritificate uses an unsupported algorithm
     */
    public static final int UNSUPPORTED_CERT = 10;

    /**
     * The JAR ceritificate has expired
     */
    public static final int EXPIRED_PROVIDER_CERT = 11;

    /**
     * The JAR certificate authority key has expired
     */
    public static final int EXPIRED_CA_KEY = 12;

    /**
     * The <code>MIDlet-Name</code> property was not found in the JAD
     */
    public static final int MISSING_SUITE_NAME = 13;

    /**
     * The <code>MIDlet-Vendor</code> property was not found in the JAD
     */
    public static final int MISSING_VENDOR = 14;

    /**
     * The <code>MIDlet-Version</code> property was not found in the JAD
     */
    public static final int MISSING_VERSION = 15;

    /**
     * The <code>MIDlet-Version</code> syntax is not correct
     */
    public static final int INVALID_VERSION = 16;

    /**
     * The JAD MIDlet-Version attribute does not match the URL
     * MIDlet-Version attribute in the URL.
     * 
     * MIDlet suite versions must always increase
     */
    public static final int OLD_VERSION = 17;

    /**
     * The <code>MIDlet-Jar-URL</code> property was not found in the JAD
     */
    public static final int MISSING_JAR_URL = 18;

    /**
     * The JAR download server could not be found
     */
    public static final int JAR_SERVER_NOT_FOUND = 19;
    /**
     * The JAR was not found on the server
     */
    public static final int JAR_NOT_FOUND = 20;

    /**
     * The <code>MIDlet-Jar-Size</code> property was not found in the JAD
     */
    public static final int MISSING_JAR_SIZE = 21;

    /**
     * The JAD MIDlet-Name attribute does not match the MIDlet-Name attribute
     * in the JAR manifest
     */
    public static final int SUITE_NAME_MISMATCH = 25;

    /**
     * The alphanumeric JAD MIDlet-Version attribute does not match the
     * MIDlet-Version attribute in the JAR manifest
     */
    public static final int VERSION_MISMATCH = 26;

    /**
     * The JAD MIDlet-Vendor attribute does not match the JAR manifest
     */
    public static final int VENDOR_MISMATCH = 27;
    /*
     * The JAD contains an invalid attribute name.
     *
     * MIDlet suite attribute names must contain only the characters A-Z, a-z,
     * 0-9, "-", and "_", and must be no more than 64 characters long.
     */
    public static final int INVALID_KEY = 28;

    /**
     * The JAD contains an invalid attribute value.
     *
     * The values of attributes in the JAD file must be no more than 512
     * characters in length. The JAD attributes names and values must contain
     * only the characters in the range 0x20 - 0x7E.
     *
     * A line in a JAD must be terminated by a carriage return (0x0D), line
     * feed (0x0A) or carriage return followed by a line feed.
     *
     * Attribute values are separated from the ":" and surrounding whitespace
     * characters, i.e. space (0x20) and horizontal tab (0x09).
     * Any whitespace characters before or after the attribute value are
     * discarded when reading an attribute value from a JAD file.
     */
    public static final int INVALID_VALUE = 29;

    /**
     * There is not enough storage to install the suite
     */
    public static final int INSUFFICIENT_STORAGE = 30;
    
    /**
     * The JAD MIDlet-Jar-Size attribute does not match the size of the JAR
     * as determined by the download server
     */
    public static final int JAR_SIZE_MISMATCH = 31;

    /**
     * The stored suite has a lower revision number then the installing suite
     *
     * Special error condition that does not prevent installation
     */
    public static final int NEW_VERSION = 32;

    /**
     * The JAD or JAR server returned error 401
     */
    public static final int UNAUTHORIZED = 33;

    /**
     * The JAD server returned an unforwarded redirect
     */
    public static final int JAD_MOVED = 34;

    /**
     * The server>return error 401 a second time
     */
    public static final int CANNOT_AUTH = 35;

    /**
     * JAR is corrupted
     */
    public static final int CORRUPT_JAR = 36;

    /**
     * Failed to perform JAD content check
     */
    public static final int INVALID_JAD_TYPE = 37;

    /**
     * Failed to perform JAR content check
     */
    public static final int INVALID_JAR_TYPE = 38;

    /**
     * MIDlet Suite is already installed
     */
    public static final int ALREADY_INSTALLED = 39;

    /**
     * Device is incompatible
     */
    public static final int DEVICE_INCOMPATIBLE = 40;

    /**
     * MIDlet suite JAR and JAD does not have the required configuration
     * attribute
     *
     * <code>MicroEdition-Configuration</code> property was not included in 
     * JAD or JAR manifest
     */
    public static final int MISSING_CONFIGURATION = 41;

    /**
     * The MIDlet suite JAR and JAD does not have a required supported profile
     *
     * <code>MicroEdition-Profile</code> property was not included in 
     * JAD or JAR manifest
     */
    public static final int MISSING_PROFILE = 42;

    /**
     * JAD URL uses a protocol other than HTTP or HTTPS
     */
    public static final int INVALID_JAD_URL = 43;

    /**
     * JAR URL uses a protocol other than HTTP or HTTPS
     */
    public static final int INVALID_JAR_URL = 44;

    /**
     * The MIDlet suite was already specified in the Connection Registry.
     */
    public static final int PUSH_DUP_FAILURE = 45;

    /**
     * The MIDlet suite does not conform to the format required by
     * the PushRegistry.
     */
    public static final int PUSH_FORMAT_FAILURE = 46;

    /**
     * The MIDlet suite attempted to be updated was using an inconsistent 
     * protocol from the previous version.
     */
    public static final int PUSH_PROTO_FAILURE = 47;

    /**
     * The MIDlet class name does not exist in this MIDlet suite for the 
     * PushRegistry entry.
     */
    public static final int PUSH_CLASS_FAILURE = 48;

    /**
     * The domain authorization failed for the requested action.
     */
    public static final int AUTHORIZATION_FAILURE = 49;

    /**
     * The middlet keystore entry attribute does not match the JAD attribute
     */
    public static final int ATTRIBUTE_MISMATCH = 50;

    /**
     * Proxy Authentication required
     */
    public static final int PROXY_AUTH = 51;

    /**
     * An attempt is made to update an installed trusted suite with the 
     * one that has different signing certificate or later revision   
     */
    public static final int TRUSTED_OVERWRITE_FAILURE = 52;

    /**
     * More than allowed number of extra properties found in JAD  
     */
    public static final int TOO_MANY_PROPS = 53;

    /**
     * MIDlet-1 entry in the Manifest has invalid format
     */
    public static final int INVALID_CONTENT_HANDLER = 54;

    /**
     * MIDletConnectionID conflicts with an entry in  Connection Registry.
     */
    public static final int CONTENT_HANDLER_CONFLICT = 55;
    
    /**
     * The MIDlet suite attempted to be updated did not match with
     * the description specified in the JAD file.
     */
    public static final int JAR_CLASSES_VERIFICATION_FAILED = 56;

    /**
     * Val Set ID property was included in JAR manifest but not in the JAD, or
     * Trigger property was included in JAR manifest but not in JAD
     */
    public static final int UNSUPPORTED_PAYMENT_INFO = 57;

    /**
     * The MIDlet suite Val Set ID and Trigger properties do not match information
     * in the JAR manifest.
     */
    public static final int INVALID_PAYMENT_INFO = 58;

    /**
     * The MIDlet suite Val Set ID and Trigger properties do not match information
     * in the JAR manifest
     *
     * This error is used when the MIDlet suite is trusted but is not signed by
     * a trusted certificate.
     */
    public static final int UNTRUSTED_PAYMENT_SUITE = 59;

    /**
     * Contain Certificate Authority that is disabled
     */
    public static final int CA_DISABLED = 60;

    /**
     * UTF-8 encoding is not supported
     */
    public static final int UNSUPPORTED_CHAR_ENCODING = 61;

    /**
     * The MIDlet suite JAR is signed by a revoked certificate
     */
    public static final int REVOKED_CERT = 62;
    
    /**
     * The MIDlet suite JAR is signed by a certificate of
     * which the validity can not be determined
     */
    public static final int UNKNOWN_CERT_STATUS = 63;

    /**
     * The component dependencies form a cycle
     */
    public static final int CIRCULAR_COMPONENT_DEPENDENCY = 64;

    /**
     * Reported when a suite declares more component dependencies than the installer allows. The
     * limit is taken from the API settings value getMaxComponentPerSuite.
     */
    public static final int COMPONENT_DEPS_LIMIT_EXCEEDED = 65;

    /**
     * The JAD URL of a LIBlet dependency is missing
     */
    public static final int MISSING_DEPENDENCY_JAD_URL = 66;

    /**
     * The MIDlet suite used for integrity check during update was not acceptable.
     */
    public static final int APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT = 69;

    /**
     * The descriptor of a dependency does not match the declared dependency.
     */
    public static final int APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH = 70;

    /**
     * Reported when a LIBlet's names collide with those of another installed component.
     */
    public static final int LIBLET_NAMESPACE_COLLISION = 72;
    /**
     * Invalid native library manifest
     */
    public static final int INVALID_NATIVE_LIBRARY = 85;

    /**
     * Invalid service export manifest
     */
    public static final int INVALID_SERVICE_EXPORT = 86;

    /**
     * Cann't find required file inside SVMAPP
     */
    public static final int INVALID_PACKAGING = 87;

    /**
     * JAD has duplicated key 
     */
    public static final int DUPLICATED_KEY = 88;

    /**
     * The JAR signature is not valid yet
     * Self-signed certificates are accepted.
     */
    public static final int NOT_YET_VALID_PROVIDER_CERT = 89;

    /**
     * The JAR certificate authority key is not valid yet
     */
    public static final int NOT_YET_VALID_CA_KEY = 90;

    /**
     * JAR is locked
     */
    public static final int JAR_IS_LOCKED = 100;

    /**
     * Installation was halted by the user
     */
    public static final int CANCELED = 101;

    /**
     * A file IO error has occurred saving the suite to the RMS
     */
    public static final int IO_FILE_ERROR = 102;

    /**
     * Unknown error exception caught
     */
    public static final int OTHER_ERROR = 103;

    /**
     * The suite is black listed
     */
    public static final int APPLICATION_BLACKLISTED = 104;
    
    /**
     * The client is black listed
     */
    public static final int CLIENT_BLACKLISTED = 105;

    /**
     * User authentication failure, more than 3 password failures
     */
    public static final int AUTHENTICATION_FAILURE = 106;

    /**
     * A network IO error has occurred downloading the suite
     */
    public static final int IO_NETWORK_ERROR = 107;
}
