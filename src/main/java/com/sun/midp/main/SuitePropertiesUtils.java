package com.sun.midp.main;

import com.oracle.meep.security.MIDletProperties;
import com.sun.midp.midletsuite.MIDletInfo;

/**
 * Manifest and JAD attribute names for MIDlet suites and LIBlets, with helpers that pick the
 * LIBlet or MIDlet variant.
 */
public class SuitePropertiesUtils {
    /** Prefix of the MIDlet property names. */
    public static final String MIDLET_PROP = "MIDlet-";

    /** Prefix of the LIBlet property names. */
    public static final String LIBLET_PROP = "LIBlet-";

    /** Prefix of the MicroEdition property names. */
    public static final String MICROEDITION_PROP = "MicroEdition-";

    /** Property name for the MIDlet permissions property. */
    public static final String MIDLET_PERMISSIONS_PROP =
        "MIDlet-Permissions";

    /** Property name for the MIDlet optional permissions property. */
    public static final String MIDLET_PERMISSIONS_OPT_PROP =
        "MIDlet-Permissions-Opt";

    /** Prefix name for the required MIDlet permissions property. */
    public static final String MIDLET_PERMISSION_PROP =
        "MIDlet-Permission-";

    /** Prefix name for the optional MIDlet permissions property. */
    public static final String MIDLET_PERMISSION_OPT_PROP =
        "MIDlet-Permission-Opt-";

        /** Property name for the LIBlet permissions property. */
    public static final String LIBLET_PERMISSIONS_PROP =
        "LIBlet-Permissions";

    /** Property name for the LIBlet optional permissions property. */
    public static final String LIBLET_PERMISSIONS_OPT_PROP =
        "LIBlet-Permissions-Opt";

    /** Prefix name for the required LIBlet permissions property. */
    public static final String LIBLET_PERMISSION_PROP =
        "LIBlet-Permission-";

    /** Prefix name for the optional LIBlet permissions property. */
    public static final String LIBLET_PERMISSION_OPT_PROP =
        "LIBlet-Permission-Opt-";

    /** Prefix name for the push entries property. */
    public static final String PUSH_PROP =
        "MIDlet-Push-";

    /** Fragment and event launch RE prefix property */
    public static final String EVENT_LAUNCH_PROP =
        "MIDlet-Event-Launch-";

    /** Name of the profile property. */
    public static final String PROFILE_PROP =
        "MicroEdition-Profile";

    /** Name of the configuration property. */
    public static final String CONFIGURATION_PROP =
        "MicroEdition-Configuration";

    /** Name of optional manifest attribute with link to localized MIDlet info*/
    public static final String INFO_URL_PROP =
        "MIDlet-Info-URL";

    /** Name of install notification callback URL manifest attribute */
    public static final String MIDLET_INSTALL_NOTIFY_PROP =
        "MIDlet-Install-Notify";

    /** Name of delete notification callback URL manifest attribute */
    public static final String MIDLET_DELETE_NOTIFY_PROP =
        "MIDlet-Delete-Notify";

    /** Name of LIBlet install notification callback URL manifest attribute */
    public static final String LIBLET_INSTALL_NOTIFY_PROP =
        "LIBlet-Install-Notify";

    /** Name of LIBlet delete notification callback URL manifest attribute */
    public static final String LIBLET_DELETE_NOTIFY_PROP =
        "LIBlet-Delete-Notify";

    /** Name of update URL manifest attribute */
    public static final String UPDATE_URL_PROP =
        "MIDlet-Update-URL";

    /**
     * Value for the suite ID of suite that has been installed but
     * not used as a run time suite yet.
     */
    public static final int UNUSED_SUITE_ID = 0;

    /** Name of optional manifest attribute with jar size */
    public static final String LIBLET_JAR_SIZE_PROP =
        "LIBlet-Jar-Size";
	
	/** Name of optional manifest attribute with jar size */
	public static final String JAR_SIZE_PROP =
		"MIDlet-Jar-Size";

    /** Name of manifest attribute with jar URL */
    public static final String LIBLET_JAR_URL_PROP =
        "LIBlet-Jar-URL";

	/** Name of manifest attribute with jar URL */
	public static final String JAR_URL_PROP = "MIDlet-Jar-URL";

    /** Name of attribute with name of the LIBlet */
    public static final String LIBLET_NAME_PROP =
        "LIBlet-Name";
    
    /** Name of attribute with name of the suite */
	public static final String SUITE_NAME_PROP =
        "MIDlet-Name";

    /** Name of attribute with version of the LIBlet */
    public static final String LIBLET_VERSION_PROP =
        "LIBlet-Version";
	
	/** Name of attribute with version of the suite */
	public static final String VERSION_PROP =
		"MIDlet-Version";

    /** Name of attribute with vendor of the LIBlet */
    public static final String LIBLET_VENDOR_PROP = 
        "LIBlet-Vendor";

	/** Name of attribute with vendor of the suite */
	public static final String VENDOR_PROP =
		"MIDlet-Vendor";

    /** Prefix name for some dependencies */
    public static final String LIBLET_DEPENDENCY_PROP = "LIBlet-Dependency-";

   /** Prefix name for some dependencies */
    public static final String MIDLET_DEPENDENCY_PROP = "MIDlet-Dependency-";

    /** Prefix of jad url for dependent suite. */
    public static final String LIBLET_DEPENDENCY_JAD_URL_PROP =
        "LIBlet-Dependency-JAD-URL-";

    /** Prefix of jad url for dependent suite. */
    public static final String MIDLET_DEPENDENCY_JAD_URL_PROP =
        "MIDlet-Dependency-JAD-URL-";

    /** Name of attribute with description of the LIBlet */
    public static final String LIBLET_DESC_PROP =
        "LIBlet-Description";

	/** Name of attribute with description of the suite */
	public static final String DESC_PROP =
		"MIDlet-Description";

    /** Data recommended for a MIDlet */
    public static final String DATA_SIZE_PROP =
        "MIDlet-Data-Size";

    /** Data recommended for a non-shared LIBlet */
    public static final String LIBLET_NONESHARED_DATA_SIZE_PROP =
        "LIBlet-NonShared-Data-Size";

    /** Data recommended for all users of a shared LIBlet */
    public static final String LIBLET_SHARED_DATA_SIZE_PROP =
        "LIBlet-Shared-Data-Size";

    /** Jar service path */
    public static final String JAR_SERVICES_PATH = "META-INF/services";
    
    /** Jar Manifest */
    public static final String JAR_MANIFEST = "META-INF/MANIFEST.MF";

    /** Name of the services property. */
    public static final String LIBLET_SERVICES_PROP =
        "LIBlet-Services";

    /**
     * Name of the required IP version attribute.
     */
    public static final String REQUIRED_IP_VERSION =
        "MIDlet-Required-IP-Version";

    /** Value indicating to publish IPv4 address */
    public static final String REQUIRED_IP_VERSION_4 = "ipv4";

    /** Value indicating to publish IPv6 address */
    public static final String REQUIRED_IP_VERSION_6 = "ipv6";

    /** Value indicating that either an IPv4 or an IPv6 address may be published */
    public static final String REQUIRED_IP_VERSION_ANY = "any";

    /** IPv4 address family constant */
    public static final short IP_VERSION_4 = 2;
    /** IPv6 address family constant */
    public static final short IP_VERSION_6 = 23;
    /** any IP address family constant */
    public static final short IP_VERSION_ANY = 0;

    /** unknown actions constant */
    public static final int UNKNOWN_ACTIONS = 0x80;
    /** denied actions constant */
    public static final int NO_DENIED_ACTIONS = 0;
    /** cannot run MIDlet action */
    public static final int MIDLET_DENIED_ACTION_RUN = 1;
    /** cannot stop MIDlet action */
    public static final int MIDLET_DENIED_ACTION_STOP = 2;
    /** cannot update suite action */
    public static final int SUITE_DENIED_ACTION_UPDATE = 4;
    /** cannot delete suite action */
    public static final int SUITE_DENIED_ACTION_DELETE = 8;

        /** Ordered list of MIDP profiles request by the suite */
    public final static String MIDLET_PROFILE_REQUEST_PROP = "MIDlet-Profile-Request";

    /**
     * Signature attribute names. Third-party signatures use the
     * "MIDlet-Jar-RSA-SHA1-" prefix with a unique numeric suffix,
     * e.g. MIDlet-Jar-RSA-SHA1-1, MIDlet-Jar-RSA-SHA1-2, etc.
     */
    public static final String SIG_PROP = "MIDlet-Jar-RSA-SHA1";
    /**
     * Numbered signature prefixes: the index is appended, for example "MIDlet-Jar-RSA-SHA1-1".
     */
    public static final String SIG_PROP_3 = "MIDlet-Jar-RSA-SHA1-";
    public static final String SIG_PROP_SHA256 = "MIDlet-Jar-RSA-SHA256";
    public static final String SIG_PROP_3_SHA256 = "MIDlet-Jar-RSA-SHA256-";

    /**
     * LIBlet forms of the numbered signature prefixes.
     */
    public static final String LIBLET_SIG_PROP_3 = "LIBlet-Jar-RSA-SHA1-";
    public static final String LIBLET_SIG_PROP_3_SHA256 = "LIBlet-Jar-RSA-SHA256-";

    /**
     * Prefix of certificate manifest attributes, e.g.
     * "MIDlet-Certificate-1-1", "MIDlet-Certificate-2-1", ...
     */
    public static final String CERT_PROP = "MIDlet-Certificate-";

    /**
     * LIBlet counterpart of CERT_PROP; indices are appended the same way.
     */
    public static final String LIBLET_CERT_PROP = "LIBlet-Certificate-";

    /**
     * Name of the property telling whether the installer requires SHA256 signatures.
     */
    public static final String INSTALLER_REQUIRES_SHA256_PROP =
        "ams.verifier.requires_sha256";

    /** Name of signature algorithm (SHA1) */
    public static final String SIG_ALGORITHM_NAME_SHA1 = "SHA1withRSA";
    /** Name of signature algorithm (SHA256) */
    public static final String SIG_ALGORITHM_NAME_SHA256 = "SHA256withRSA";

    /**
     * Each getXxxPropName helper below returns the LIBlet attribute name when isLibrary is true,
     * and the MIDlet one otherwise.
     */
    public static String getJarSizePropName(boolean isLibrary) {
        return isLibrary ? LIBLET_JAR_SIZE_PROP : JAR_SIZE_PROP;
    }

    public static String getJarUrlPropName(boolean isLibrary) {
        return isLibrary ? LIBLET_JAR_URL_PROP : JAR_URL_PROP;
    }
    
    public static String getNamePropName(boolean isLibrary) {
        return isLibrary ? LIBLET_NAME_PROP : SUITE_NAME_PROP;
    }
    
    public static String getVersionPropName(boolean isLibrary) {
        return isLibrary ? LIBLET_VERSION_PROP : VERSION_PROP;
    }

    public static String getVendorPropName(boolean isLibrary) {
        return isLibrary ? LIBLET_VENDOR_PROP : VENDOR_PROP;
    }

    /**
     * Returns a prefix; the caller appends the dependency number.
     */
    public static String getDependencyPropName(boolean isLibrary) {
        return isLibrary ? LIBLET_DEPENDENCY_PROP : MIDLET_DEPENDENCY_PROP;
    }

    public static String getDependencyJadPropName(boolean isLibrary) {
        return isLibrary ? LIBLET_DEPENDENCY_JAD_URL_PROP : MIDLET_DEPENDENCY_JAD_URL_PROP;
    }

    public static String getDescPropName(boolean isLibrary) {
        return isLibrary ? LIBLET_DESC_PROP : DESC_PROP;
    }

    /**
     * Gets the display name for a suite or library.
     *
     * @param properties set of properties where to look for the name.
     * @param isLibrary true for a LIBlet, false for a MIDlet suite
     *
     * @return display name of the component
     */
    public static String getComponentDisplayName(MIDletProperties properties,
            boolean isLibrary) {
        // Always passes true, so the value is simply the plain property lookup.
        return getLocalizedProperty(properties, getNamePropName(isLibrary), true);
    }

    /**
     * Creates MidletInfo extracted from MIDlet composed attribute:
     * MIDlet-N: <name>,<icon-name>,<class-name>.
     * Returns {@code null} if no attribute value is found.
     *
     * @param properties properties
     * @param entryNumber MIDlet/LIBlet number
     */
    public static MIDletInfo getRawLocalizedMidletInfo(MIDletProperties properties, int entryNumber) {
        // Passes true, so the value is simply the plain property lookup.
        String attribute = getLocalizedProperty(properties,
                 SuitePropertiesUtils.MIDLET_PROP + entryNumber, true);
        if (attribute == null) {
            return null;
        }
        return new MIDletInfo(attribute);
    }

    /*Creates MidletInfo extracted from MIDlet-N composed attribute: 
    * MIDlet-N: <name>,<icon-name>,<class-name>.
    * Returns {@code null} if there is no property with the specified key.
    * 
    * @param properties properties
    * @param entryNumber MIDlet/LIBlet number
    */ 
    public static MIDletInfo getMidletInfo(MIDletProperties properties, int entryNumber) {
        // Reads "MIDlet-" plus the number, for example "MIDlet-1"; it throws if properties is
        // null, unlike the localized lookups.
        String attribute = properties.getProperty(SuitePropertiesUtils.MIDLET_PROP + entryNumber);
        if (attribute == null) {
            return null;
        }
        return new MIDletInfo(attribute);
    }

    /** Get property from the given properties, or null if there are none */
    public static String getLocalizedProperty(MIDletProperties properties, String key) {
        // Returns null when properties is null or the key is missing.
        return getLocalizedProperty(properties, key, true);
    }

    /** Get property from the given properties if localized lookup is allowed, else null */
    private static String getLocalizedProperty(MIDletProperties properties, String key,
            boolean hasLocalizedProperties) {
        String property = null;

        // property is always null at this point; the result is a plain getProperty and nothing is
        // localized.
        if (properties != null && hasLocalizedProperties && property == null) {
            property = properties.getProperty(key);
        }

        return property;
    }
}
