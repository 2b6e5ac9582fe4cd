package com.oracle.swm;

/**
 * Enumeration represents possible install error codes. These error codes are returned if
 * {@link SuiteInstallListener#installationDone} is called.
 */
public enum InstallErrorCodes {

    /**
     * No error occured.
     */
    NO_ERROR,
    /**
     * The jad server was not found either primary or alternate urls were checked but there is a failure
     * connecting the jad server.
     */
    JAD_SERVER_NOT_FOUND,
    /**
     * Jad not found on server, the jad server returned a 404 response.
     */
    JAD_NOT_FOUND,
    /**
     * Missing certificate in jad, returned by the installer if a suite is not signed.
     */
    MISSING_PROVIDER_CERT,
    /**
     * Certificate could not be read, returned by the installer if there is an error reading the certificates.
     */
    CORRUPT_PROVIDER_CERT,
    /**
     * Signed suites: unknown CA, returned by the installer if the root CA for this certificate is not recognized.
     */
    UNKNOWN_CA,
    /**
     * Invalid certificate Error, the certificate failed to pass validation.
     */
    INVALID_PROVIDER_CERT,
    /**
     * Invalid signature Error, the signature in the jad is corrupted.
     */
    CORRUPT_SIGNATURE,
    /**
     * Signed suites: invalid signature.
     */
    INVALID_SIGNATURE,
    /**
     * Unsupported certificate.
     */
    UNSUPPORTED_CERT,
    /**
     * Expired provider certificate, the certificate has expired.
     */
    EXPIRED_PROVIDER_CERT,
    /**
     * Expired CA root certificate.
     */
    EXPIRED_CA_KEY,
    /**
     * Missing suite name: the suite name is missing from the jad.
     */
    MISSING_SUITE_NAME,
    /**
     * Missing vendor name: the vendor name is missing from the jad.
     */
    MISSING_VENDOR,
    /**
     * Missing version: the version attribute is missing from the jad.
     */
    MISSING_VERSION,
    /**
     * Invalid version number: version format error.
     */
    INVALID_VERSION,
    /**
     * Old version: this version is older than then the installed version.
     */
    OLD_VERSION,
    /**
     * Missing Jar URL: the jarUrl attribute is missing from the jad.
     */
    MISSING_JAR_URL,
    /**
     * Jar server not found.
     */
    JAR_SERVER_NOT_FOUND,
    /**
     * Jar not found, it returned a 404 response on server.
     */
    JAR_NOT_FOUND,
    /**
     * Missing Jar size.
     */
    MISSING_JAR_SIZE,
    /**
     * Suite name mistmatch: name in the jad does not match the name in the jar.
     */
    SUITE_NAME_MISMATCH,
    /**
     * Version mistmatch: version in the jad does not match the version in the jar.
     */
    VERSION_MISMATCH,
    /**
     * Vendor mistmatch: vendor in the jad does not match vendor in the jar.
     */
    VENDOR_MISMATCH,
    /**
     * Invalid key in jad.
     */
    INVALID_KEY,
    /**
     * Invalid value in jad.
     */
    INVALID_VALUE,
    /**
     * Insufficient memory: isufficient storage available to install suite.
     */
    INSUFFICIENT_STORAGE,
    /**
     * Jar size mismatch: the size in the jad does not match the size reported by the jar.
     */
    JAR_SIZE_MISMATCH,
    /**
     * New version is available (if upgrade update button is disabled).
     */
    NEW_VERSION,
    /**
     * No credentials, the server has returned a 200 response.
     */
    UNAUTHORIZED,
    /**
     * Jad has moved, the server has returned a 200 response.
     */
    JAD_MOVED,
    /**
     * 200 response from server even if credentials were specified.
     */
    CANNOT_AUTH,
    /**
     * JAR could not be verified.
     */
    CORRUPT_JAR,
    /**
     * Invalid JAD contentType.
     */
    INVALID_JAD_TYPE,
    /**
     * Invalid JAR contentType.
     */
    INVALID_JAR_TYPE,
    /**
     * Same version, identical version detected.
     */
    ALREADY_INSTALLED,
    /**
     * The suite is not compatible with this device.
     */
    DEVICE_INCOMPATIBLE,
    /**
     * Missing configuration in jad.
     */
    MISSING_CONFIGURATION,
    /**
     * Missing profile in jad.
     */
    MISSING_PROFILE,
    /**
     * Invalid JAD url.
     */
    INVALID_JAD_URL,
    /**
     * Invalid JAR url.
     */
    INVALID_JAR_URL,
    /**
     * Push push duplication.
     */
    PUSH_DUP_FAILURE,
    /**
     * Push format error.
     */
    PUSH_FORMAT_FAILURE,
    /**
     * Push connection protocol error.
     */
    PUSH_PROTO_FAILURE,
    /**
     * Push class unaccessible.
     */
    PUSH_CLASS_FAILURE,
    /**
     * For trusted installs that are unable to assert a required range of permissions.
     *  throw this:
     *  - tried to install a signed suite with unsigned suites installed
     */
    AUTHORIZATION_FAILURE,
    /**
     * For MIDP 1.0 authorization.
     */
    AUTHENTICATION_FAILURE,
    /**
     * Application is blacklisted.
     */
    APPLICATION_BLACKLISTED,
    /**
     * The installing client is blacklisted.
     */
    CLIENT_BLACKLISTED,
    /**
     * Attribute mismatches for Trusted installs.
     */
    ATTRIBUTE_MISMATCH,
    /**
     * Proxy authentication required.
     */
    PROXY_AUTH,
    /**
     * When a lower-level suite with the same name already exists.
     */
    TRUSTED_OVERWRITE_FAILURE,
    /**
     * Too many properties in JAD.
     */
    TOO_MANY_PROPS,
    /**
     * Invalid content handler registration.
     */
    INVALID_CONTENT_HANDLER,
    /**
     * Content handler registry conflict.
     */
    CONTENT_HANDLER_CONFLICT,
    /**
     * JAR classes could not be verified.
     */
    JAR_CLASSES_VERIFICATION_FAILED,
    /**
     * Missing or incorrect payment attributes.
     */
    UNSUPPORTED_PAYMENT_INFO,
    /**
     * Incorrect payment info from server.
     */
    INVALID_PAYMENT_INFO,
    /**
     * Untrusted payment application.
     */
    UNTRUSTED_PAYMENT_SUITE,
    /**
     * CA disabled, CA root certificate has been disabled.
     */
    CA_DISABLED,
    /**
     * Unsupported JAD character encoding.
     */
    UNSUPPORTED_CHAR_ENCODING,
    /**
     * Revoked certificate.
     */
    REVOKED_CERT,
    /**
     * Certificate status cannot be determined.
     */
    UNKNOWN_CERT_STATUS,
    /**
     * Circular component dependency detected.
     */
    CIRCULAR_COMPONENT_DEPENDENCY,
    /**
     * Too many component dependencies declared in a suite.
     */
    COMPONENT_DEPS_LIMIT_EXCEEDED,
    /**
     * Component dependency not specified in jad.
     */
    MISSING_DEPENDENCY_JAD_URL,
    /**
     * Application integrity failure due to version mismatch.
     */
    APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT,
    /**
     * Application integrity failure due to version mismatch.
     */
    APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH,
    /**
     * Collision of namespaces reserved for MIDlet suites.
     */
    LIBLET_NAMESPACE_COLLISION,
    /**
     * Invalid Native Library.
     */
    INVALID_NATIVE_LIBRARY,
    /**
     * The JAR is locked.
     */
    JAR_IS_LOCKED,
    /**
     * Installation has been canceled by user.
     */
    CANCELLED,
    /**
     * Network error.
     */
    IO_NETWORK_ERROR,
    /**
     * File system error.
     */
    IO_FILE_ERROR,
    /**
     * Duplicated Key.
     */
    DUPLICATED_KEY,
    /**
     * Invalid Packaging.
     */
    INVALID_PACKAGING,
    /**
     * Invalid Service Export.
     */
    INVALID_SERVICE_EXPORT,
    /**
     * Other error reported by this installation.
     */
    OTHER_ERROR;

    // Native error codes
    private static final int NO_ERROR_CODE = 0;
    private static final int JAD_SERVER_NOT_FOUND_CODE = 1;
    private static final int JAD_NOT_FOUND_CODE = 2;
    private static final int CANCELLED_CODE = 101;

    /**
     * Converts error code retrieved from native MIDP adapter to corresponding InstallErrorCodes enumeration value.
     *
     * @param erCode the code of the error reported by the native adapter
     * @return corresponding enumeration value
     */
    public static InstallErrorCodes valueOf(int erCode) {
        // Maps a native installer code to the enum. Several native codes (89, 90, 103) share
        // OTHER_ERROR, so the mapping cannot be reversed. Any code not listed, including gaps such
        // as 3 and 22 to 24, throws IllegalArgumentException, so callers must handle that or
        // see new native codes fail.
        switch (erCode) {
            case NO_ERROR_CODE:
                return NO_ERROR;
            case JAD_SERVER_NOT_FOUND_CODE:
                return JAD_SERVER_NOT_FOUND;
            case JAD_NOT_FOUND_CODE:
                return JAD_NOT_FOUND;
            case 4: /*I3P_MISSING_PROVIDER_CERT_ER*/
                return MISSING_PROVIDER_CERT;
            case 5: /*I3P_CORRUPT_PROVIDER_CERT_ER*/
                return CORRUPT_PROVIDER_CERT;
            case 6: /*I3P_UNKNOWN_CA_ER*/
                return UNKNOWN_CA;
            case 7: /*I3P_INVALID_PROVIDER_CERT_ER*/
                return INVALID_PROVIDER_CERT;
            case 8: /*I3P_CORRUPT_SIGNATURE_ER*/
                return CORRUPT_SIGNATURE;
            case 9: /*I3P_INVALID_SIGNATURE_ER*/
                return INVALID_SIGNATURE;
            case 10: /*I3P_UNSUPPORTED_CERT_ER*/
                return UNSUPPORTED_CERT;
            case 11: /*I3P_EXPIRED_PROVIDER_CERT_ER*/
                return EXPIRED_PROVIDER_CERT;
            case 12: /*I3P_EXPIRED_CA_KEY_ER*/
                return EXPIRED_CA_KEY;
            case 13: /*I3P_MISSING_SUITE_NAME_ER*/
                return MISSING_SUITE_NAME;
            case 14: /*I3P_MISSING_VENDOR_ER*/
                return MISSING_VENDOR;
            case 15: /*I3P_MISSING_VERSION_ER*/
                return MISSING_VERSION;
            case 16: /*I3P_INVALID_VERSION_ER*/
                return INVALID_VERSION;
            case 17: /*I3P_OLD_VERSION_ER*/
                return OLD_VERSION;
            case 18: /*I3P_MISSING_JAR_URL_ER*/
                return MISSING_JAR_URL;
            case 19: /*I3P_JAR_SERVER_NOT_FOUND_ER*/
                return JAR_SERVER_NOT_FOUND;
            case 20: /*I3P_JAR_NOT_FOUND_ER*/
                return JAR_NOT_FOUND;
            case 21: /*I3P_MISSING_JAR_SIZE_ER*/
                return MISSING_JAR_SIZE;
            case 25: /*I3P_SUITE_NAME_MISMATCH_ER*/
                return SUITE_NAME_MISMATCH;
            case 26: /*I3P_VERSION_MISMATCH_ER*/
                return VERSION_MISMATCH;
            case 27: /*I3P_VENDOR_MISMATCH_ER*/
                return VENDOR_MISMATCH;
            case 28: /*I3P_INVALID_KEY_ER*/
                return INVALID_KEY;
            case 29: /*I3P_INVALID_VALUE_ER*/
                return INVALID_VALUE;
            case 30: /*I3P_INSUFFICIENT_STORAGE_ER*/
                return INSUFFICIENT_STORAGE;
            case 31: /*I3P_JAR_SIZE_MISMATCH_ER*/
                return JAR_SIZE_MISMATCH;
            case 32: /*I3P_NEW_VERSION_ER*/
                return NEW_VERSION;
            case 33: /*I3P_UNAUTHORIZED_ER*/
                return UNAUTHORIZED;
            case 34: /*I3P_JAD_MOVED_ER*/
                return JAD_MOVED;
            case 35: /*I3P_CANNOT_AUTH_ER*/
                return CANNOT_AUTH;
            case 36: /*I3P_CORRUPT_JAR_ER*/
                return CORRUPT_JAR;
            case 37: /*I3P_INVALID_JAD_TYPE_ER*/
                return INVALID_JAD_TYPE;
            case 38: /*I3P_INVALID_JAR_TYPE_ER*/
                return INVALID_JAR_TYPE;
            case 39: /*I3P_ALREADY_INSTALLED_ER*/
                return ALREADY_INSTALLED;
            case 40: /*I3P_DEVICE_INCOMPATIBLE_ER*/
                return DEVICE_INCOMPATIBLE;
            case 41: /*I3P_MISSING_CONFIGURATION_ER*/
                return MISSING_CONFIGURATION;
            case 42: /*I3P_MISSING_PROFILE_ER*/
                return MISSING_PROFILE;
            case 43: /*I3P_INVALID_JAD_URL_ER*/
                return INVALID_JAD_URL;
            case 44: /*I3P_INVALID_JAR_URL_ER*/
                return INVALID_JAR_URL;
            case 45: /*I3P_PUSH_DUP_FAILURE_ER*/
                return PUSH_DUP_FAILURE;
            case 46: /*I3P_PUSH_FORMAT_FAILURE_ER*/
                return PUSH_FORMAT_FAILURE;
            case 47: /*I3P_PUSH_PROTO_FAILURE_ER*/
                return PUSH_PROTO_FAILURE;
            case 48: /*I3P_PUSH_CLASS_FAILURE_ER*/
                return PUSH_CLASS_FAILURE;
            case 49: /*I3P_AUTHORIZATION_FAILURE_ER*/
                return AUTHORIZATION_FAILURE;
            case 50: /*I3P_ATTRIBUTE_MISMATCH_ER*/
                return ATTRIBUTE_MISMATCH;
            case 51: /*I3P_PROXY_AUTH_ER*/
                return PROXY_AUTH;
            case 52: /*I3P_TRUSTED_OVERWRITE_FAILURE_ER*/
                return TRUSTED_OVERWRITE_FAILURE;
            case 53: /*I3P_TOO_MANY_PROPS_ER*/
                return TOO_MANY_PROPS;
            case 54: /*I3P_INVALID_CONTENT_HANDLER_ER*/
                return INVALID_CONTENT_HANDLER;
            case 55: /*I3P_CONTENT_HANDLER_CONFLICT_ER*/
                return CONTENT_HANDLER_CONFLICT;
            case 56: /*I3P_JAR_CLASSES_VERIFICATION_FAILED_ER*/
                return JAR_CLASSES_VERIFICATION_FAILED;
            case 57: /*I3P_UNSUPPORTED_PAYMENT_INFO_ER*/
                return UNSUPPORTED_PAYMENT_INFO;
            case 58: /* I3P_INVALID_PAYMENT_INFO_ER*/
                return INVALID_PAYMENT_INFO;
            case 59: /*I3P_UNTRUSTED_PAYMENT_SUITE_ER*/
                return UNTRUSTED_PAYMENT_SUITE;
            case 60: /*I3P_CA_DISABLED_ER*/
                return CA_DISABLED;
            case 61: /*I3P_UNSUPPORTED_CHAR_ENCODING_ER*/
                return UNSUPPORTED_CHAR_ENCODING;
            case 62: /*I3P_REVOKED_CERT_ER*/
                return REVOKED_CERT;
            case 63: /*I3P_UNKNOWN_CERT_STATUS_ER*/
                return UNKNOWN_CERT_STATUS;
            case 64: /*I3P_CIRCULAR_COMPONENT_DEPENDENCY_ER*/
                return CIRCULAR_COMPONENT_DEPENDENCY;
            case 65: /*I3P_COMPONENT_DEPS_LIMIT_EXCEEDED_ER*/
                return COMPONENT_DEPS_LIMIT_EXCEEDED;
            case 66: /*I3P_MISSING_DEPENDENCY_JAD_URL_ER*/
                return MISSING_DEPENDENCY_JAD_URL;
            case 69: /*I3P_APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT_ER*/
                return APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT;
            case 70: /*I3P_APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT_ER*/
                return APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH;
            case 72: /*I3P_LIBLET_NAMESPACE_COLLISION_ER*/
                return LIBLET_NAMESPACE_COLLISION;
            case 85: /*I3P_INVALID_NATIVE_LIBRARY_ER*/
                return INVALID_NATIVE_LIBRARY;
            case 86: /*I3P_INVALID_SERVICE_EXPORT_ER*/
                return INVALID_SERVICE_EXPORT;
            case 87: /*I3P_INVALID_PACKAGING_ER*/
                return INVALID_PACKAGING;
            case 88: /*I3P_DUPLICATED_KEY_ER*/
                return DUPLICATED_KEY;
            /* General installation errors */
            case 89: /*I3P_INSTALL_FAILED_ER*/
                return OTHER_ERROR;
            case 90: /*I3P_INVALID_ERR*/
                return OTHER_ERROR;
            case 100: /*I3P_JAR_IS_LOCKED_ER*/
                return JAR_IS_LOCKED;
            case CANCELLED_CODE:
                return CANCELLED;
            case 102: /*I3P_IO_FILE_ERROR*/
                return IO_FILE_ERROR;
            case 103: /*I3P_IO_PART_FILE_ERROR*/
                return OTHER_ERROR;
            case 104: /*I3P_APPLICATION_BLACKLISTED_ERROR*/
                return APPLICATION_BLACKLISTED;
            case 105: /*I3P_CLIENT_BLACKLISTED_ERROR*/
                return CLIENT_BLACKLISTED;
            case 106: /*I3P_AUTHENTICATION_ER*/
                return AUTHENTICATION_FAILURE;
            case 107: /*I3P_IO_NETWORK_ERROR*/
                return IO_NETWORK_ERROR;
            // There is no default mapping; an unknown native code is an error rather than
            // OTHER_ERROR.
            default:
                throw new IllegalArgumentException();
        }
    }
}
