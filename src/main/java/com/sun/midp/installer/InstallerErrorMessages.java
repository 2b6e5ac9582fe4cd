/*
 * Turns a numeric installer error code into the constant-style name of that error, which
 * InvalidJadException's toString appends in parentheses after the numeric reason. The lookup holds
 * no state and needs no setup, so it can be called at any point during installation. The names
 * come back exactly as written in the cases.
 */
package com.sun.midp.installer;

/**
 * Simple String translator for error codes.
 */
public class InstallerErrorMessages {

    /**
     * Translate a distributor error code into a string for
     * presentation to the user.
     *
     * @param errorCode the error code
     * @return translation of the error code
     */
    public static String getCodeAsString(int errorCode) {
        // Each case returns at once, so no case falls through into another. A code with no case
        // leaves the switch and reaches the final return.
        switch(errorCode) {
            // Zero has its own name, so a reason of 0 yields NO_ERROR rather than the fallback
            // name.
            case 0:
                return "NO_ERROR";
            case 1:
                return "JAD_SERVER_NOT_FOUND";
            case 2:
                return "JAD_NOT_FOUND";
            // Code 3 has no case here, so getCodeAsString(3) leaves the switch and returns
            // UNKNOWN_ERROR. The same holds for 22 to 24 further down.
            case 4:
                return "MISSING_PROVIDER_CERT";
            case 5:
                return "CORRUPT_PROVIDER_CERT";
            case 6:
                return "UNKNOWN_CA";
            case 7:
                return "INVALID_PROVIDER_CERT";
            case 8:
                return "CORRUPT_SIGNATURE";
            case 9:
                return "INVALID_SIGNATURE";
            case 10:
                return "UNSUPPORTED_CERT";
            case 11:
                return "EXPIRED_PROVIDER_CERT";
            case 12:
                return "EXPIRED_CA_KEY";
            case 13:
                return "MISSING_SUITE_NAME";
            case 14:
                return "MISSING_VENDOR";
            case 15:
                return "MISSING_VERSION";
            case 16:
                return "INVALID_VERSION";
            case 17:
                return "OLD_VERSION";
            case 18:
                return "MISSING_JAR_URL";
            case 19:
                return "JAR_SERVER_NOT_FOUND";
            case 20:
                return "JAR_NOT_FOUND";
            case 21:
                return "MISSING_JAR_SIZE";
            // Numbering resumes at 25 after the unnamed codes 22, 23 and 24.
            case 25:
                return "SUITE_NAME_MISMATCH";
            case 26:
                return "VERSION_MISMATCH";
            case 27:
                return "VENDOR_MISMATCH";
            case 28:
                return "INVALID_KEY";
            case 29:
                return "INVALID_VALUE";
            case 30:
                return "INSUFFICIENT_STORAGE";
            case 31:
                return "JAR_SIZE_MISMATCH";
            case 32:
                return "NEW_VERSION";
            case 33:
                return "UNAUTHORIZED";
            case 34:
                return "JAD_MOVED";
            case 35:
                return "CANNOT_AUTH";
            case 36:
                return "CORRUPT_JAR";
            case 37:
                return "INVALID_JAD_TYPE";
            case 38:
                return "INVALID_JAR_TYPE";
            case 39:
                return "ALREADY_INSTALLED";
            case 40:
                return "DEVICE_INCOMPATIBLE";
            case 41:
                return "MISSING_CONFIGURATION";
            case 42:
                return "MISSING_PROFILE";
            case 43:
                return "INVALID_JAD_URL";
            case 44:
                return "INVALID_JAR_URL";
            case 45:
                return "PUSH_DUP_FAILURE";
            case 46:
                return "PUSH_FORMAT_FAILURE";
            case 47:
                return "PUSH_PROTO_FAILURE";
            case 48:
                return "PUSH_CLASS_FAILURE";
            case 49:
                return "AUTHORIZATION_FAILURE";
            case 50:
                return "ATTRIBUTE_MISMATCH";
            case 51:
                return "PROXY_AUTH";
            case 52:
                return "TRUSTED_OVERWRITE_FAILURE";
            case 53:
                return "TOO_MANY_PROPS";
            case 54:
                return "INVALID_CONTENT_HANDLER";
            case 55:
                return "CONTENT_HANDLER_CONFLICT";
            case 56:
                return "JAR_CLASSES_VERIFICATION_FAILED";
            case 57:
                return "UNSUPPORTED_PAYMENT_INFO";
            case 58:
                return "INVALID_PAYMENT_INFO";
            case 59:
                return "UNTRUSTED_PAYMENT_SUITE";
            case 60:
                return "CA_DISABLED";
            case 61:
                return "UNSUPPORTED_CHAR_ENCODING";
            case 62:
                return "REVOKED_CERT";
            case 63:
                return "UNKNOWN_CERT_STATUS";
            case 64:
                return "CIRCULAR_COMPONENT_DEPENDENCY";
            case 65:
                return "COMPONENT_DEPS_LIMIT_EXCEEDED";
            case 66:
                return "MISSING_DEPENDENCY_JAD_UR ";
            // Codes 67 and 68 have no case and map to UNKNOWN_ERROR, as does 71, which sits
            // between the next two cases.
            case 69:
                return "APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT";
            case 70:
                return "APP_INTEGRITY_FAILURE_DEPENDENCY_MISMATCH";
            case 72:
                return "LIBLET_NAMESPACE_COLLISION";
            // Codes 73 through 84 are absent, and so is 88 between the cases that follow, so each
            // of those yields UNKNOWN_ERROR.
            case 85:
                return "INVALID_NATIVE_LIBRARY";
            case 86:
                return "INVALID_SERVICE_EXPORT";
            case 87:
                return "INVALID_PACKAGING";
            case 89:
                return "NOT_YET_VALID_PROVIDER_CERT";
            case 90:
                return "NOT_YET_VALID_CA_KEY";
            // Codes 91 to 99 are absent. The block from 100 to 107 is the last group with names,
            // and anything above 107 takes the fallback.
            case 100:
                return "JAR_IS_LOCKED";
            case 101:
                return "CANCELED";
            case 102:
                return "IO_FILE_ERROR";
            case 103:
                return "OTHER_ERROR";
            case 104:
                return "APPLICATION_BLACKLISTED";
            case 105:
                return "CLIENT_BLACKLISTED";
            case 106:
                return "AUTHENTICATION_FAILURE";
            case 107:
                return "IO_NETWORK_ERROR";
        }
        // Reached for any code without a case: negative values, the gaps in the numbering and
        // anything past 107. For example, getCodeAsString(-1) and getCodeAsString(200) both return
        // UNKNOWN_ERROR. A code introduced elsewhere gets this name until a matching case is added
        // here.
        return "UNKNOWN_ERROR";
    }
}
