package com.sun.midp.installer;

import com.sun.midp.midletsuite.InstallInfo;

/**
 * Each status string starts with the three-digit code sent to the provider, followed by a short
 * description.
 */
public interface OTANotificationProviderInterface {
    // JAD attribute that specifies the Install Notification URL
    public static final String MIDLET_NOTIFY_PROP = "MIDlet-Install-Notify";

    /**
     * LIBlet counterpart of MIDLET_NOTIFY_PROP; OTANotificationProviderHost reads it when
     * InstallInfo.isLIBlet() is true.
     */
    public static final String LIBLET_NOTIFY_PROP = "LIBlet-Install-Notify";

    // Descriptions for the various success/failure codes of installation
    public static final String SUCCESS_MSG                      = "900 Success";
    /**
     * Posted when downloading or parsing the JAD runs out of memory. The install then fails with
     * InvalidJadException reason 53.
     */
    public static final String INSUFFICIENT_MEM_MSG             =
        "901 Insufficient Memory";
    /**
     * ResourceDownloaderBase.transferData posts this for any AMSIOException raised during a
     * transfer. That covers read and write errors as well as a stop request.
     */
    public static final String USER_CANCELLED_MSG               =
        "902 User Cancelled";
    public static final String JAR_SIZE_MISMATCH_MSG            =
        "904 JAR size mismatch";
    public static final String ATTRIBUTE_MISMATCH_MSG           =
        "905 Attribute Mismatch";
    /**
     * Posted by ResourceProvisioning.postJadDownload when the JAD cannot be parsed, its encoding
     * is unsupported, or reading it fails.
     */
    public static final String INVALID_JAD_MSG                  =
        "906 Invalid Descriptor";
    /**
     * Posted by ResourceProvisioning.downloadJar only for AMSIOException reasons 19, 20, 38 and
     * 44. Other reasons are logged and not reported.
     */
    public static final String INVALID_JAR_MSG                  =
        "907 Invalid JAR";
    public static final String INCOMPATIBLE_MSG                 =
        "908 Incompatible Configuration or Profile";
    public static final String AUTHENTICATION_FAILURE_MSG       =
        "909 Application authentication failure";
    public static final String AUTHORIZATION_FAILURE_MSG        =
        "910 Application authorization failure";
    public static final String PUSH_REG_FAILURE_MSG             =
        "911 Push registration failure";
    public static final String DELETE_NOTIFICATION_MSG          =
        "912 Deletion Notification";
    public static final String UPDATE_FAILURE_MSG               =
        "913 Update is not supported or failed";
    public static final String APP_INTEGRITY_FAILURE_MSG        =
        "914 Application Integrity Failure";

    /** LIBlet install failure status codes */
    public static final String MISSING_DEPENDENCIES_MSG =
        "915 One or more missing dependency";
    public static final String CIRCULAR_COMPONENT_DEPENDENCY_MSG =
        "916 Circular dynamic component dependency";
    public static final String LIBLET_NAMESPACE_COLLISION_MSG  =
        "917 LIBlet namespace collision";
    public static final String LIBLET_DEPS_LIMIT_EXCEED_MSG =
        "918 LIBlet dependencies limit exceeded";
    public static final String GENERAL_FAILURE_MSG = "919 General failure";

    /** Services Framework install failure codes */
    public static final String SERVICE_CONFIGURATION_ERROR_MSG =
        "920 Service Configuration Error";

    /** Content handler install failure codes */
    public static final String CONTENT_HANDLER_CONFLICT =
        "938 Content handler conflicts with other handlers";
    public static final String INVALID_CONTENT_HANDLER =
        "939 Content handler install failed";

    public static final String NON_ACCEPTABLE_CONTENT_MSG =
        "953 Non-Acceptable Content";

    /*
     * Post installation message to the provider at the location specified in
     * the get request URL.
     *
     * @param state installation state
     * @param info  install info record
     * @param otaInstallMessage the install message to be posted back
     *  to the install notify url
     * @param proxyUsername username to install on proxy, or null if no proxy
     * @param proxyPassword password of proxyUsername, or null if no proxy
     */
    public void postInstallMsgBackToProvider(
            InstallState state,
            InstallInfo info,
            String otaInstallMessage,
            String proxyUsername,
            String proxyPassword);

    /*
     * Posts queued (i.e. from previous uninstall operations) pending Delete
     * messages back to their providers.
     *
     * @param proxyUsername username to install on proxy, or null if no proxy
     * @param proxyPassword password of proxyUsername, or null if no proxy
     */
    public void postQueuedDeleteMsgsBackToProvider(String proxyUsername,
            String proxyPassword);

}
