package com.sun.midp.installer;

import com.oracle.meep.security.AuthenticationProviderInterface;
import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.installer.dependency.Dependency;
import com.sun.midp.installer.dependency.DependencyChain;
import com.sun.midp.installer.dependency.DependencyOnLIBlet;
import com.sun.midp.installer.dependency.DependencyOnProprietaryAPI;
import com.sun.midp.installer.dependency.DependencyOnService;
import com.sun.midp.installer.dependency.DependencyOnStandard;
import com.sun.midp.io.HttpUrl;
import com.sun.midp.log.LogChannels;
import com.sun.midp.log.Logging;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.main.SuitePropertiesUtils;
import com.sun.midp.midletsuite.DynamicComponentStorageInterface;
import com.sun.midp.midletsuite.InstallInfo;
import com.sun.midp.midletsuite.MIDletInfo;
import com.sun.midp.midletsuite.MIDletSuiteCorruptedException;
import com.sun.midp.midletsuite.MIDletSuiteData;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;
import com.sun.midp.midletsuite.MIDletSuiteLockedForUpdateException;
import com.sun.midp.midletsuite.MIDletSuiteStorageInterface;
import com.sun.midp.midletsuite.ManagerFactoryInterface;
import com.sun.midp.midletsuite.ServicesStorageInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * This class provides methods to perform various steps of
 * downloading, verification and storing MIDlet suite
 * or LIBlet to the local storage.
 */

public class Installer {
    /**
     * Upper bound on tries rebindSuite makes for one suite; only an IllegalArgumentException while
     * building or reading the chain leads to another try, and any other outcome ends the loop.
     */
    private static final int MAX_REBINDING_ATTEMPT_COUNT = 3;

    /** Name of the MIDP profiles property retrieved by System.getProperty(). */
    protected static final String MICROEDITION_PROFILES =
    "microedition.profiles";

    /** Name of the CLDC configurations property retrieved by System.getProperty(). */
    protected static final String MICROEDITION_CONFIG =
    "microedition.configuration";

    /** Name of the locale property retrieved by System.getProperty(). */
    protected static final String MICROEDITION_LOCALE =
    "microedition.locale";

    /** State information. */
    protected InstallerState state;

    /**
     * Visitor that resolved this install's dependency chain in step 3. It stays null when dynamic
     * components are off or when this install is itself a dependency, and steps 4 and 6 and
     * checkNameSpaceConflicts test for null before reading it.
     */
    protected DependencyVisitorDefault dependencies;
    /**
     * Dependencies of this LIBlet, filled in by a parent installer's step 6 just before it resumes
     * this one when the services framework is on; step 7 copies their component IDs into info when
     * the JAR contains services.
     */
    protected DependencyOnLIBlet[] depsList;

    /** Download info of previous install. */
    protected String previousUrl = null;

    /** Information about the install. */
    protected InstallInfo info;

    /** Handle the downloading of a JAD and/or JAR file. */
    protected ResourceProvisioning resourceProvisioning = null;

    /** Number of steps in the install procedure. */
    protected static final int INSTALL_STEP_COUNT = 12;

    /**
     * Number of the last install step to run.
     */
    protected int stepToStop = INSTALL_STEP_COUNT;

    /** Number of the install step of extracting and (optionaly) verifying JAD. */
    protected static final int DOWNLOAD_JAD_STEP = 1;
    /**
     * Step at which resumeComponentInstallation restarts a paused LIBlet, so the storage check and
     * JAR URL resolution of step 4 run again before the JAR is fetched.
     */
    protected static final int CHECK_STORAGE_CAPACITY = 4;

    /** Number of the install step of extracting and verifying JAR. */
    protected static final int DOWNLOAD_JAR_STEP = 5;

    /**
     * Chain built in step 3 together with dependencies; step 6 asks it for ordering and per-LIBlet
     * dependency lists, and getClients walks its resolved LIBlets to narrow the client set.
     */
    private DependencyChain chain;

    /**
     * Supplies every storage, settings, security, JAR reading and notification service used here,
     * and is passed on to each dependency visitor this class creates.
     */
    ManagerFactoryInterface managerFactory;

    /**
     * Handed to ResourceProvisioning at construction and reported by isHostDownload; nothing else
     * in this class reads it.
     */
    private boolean hostDownload;

    /**
     * Path separator of the remote host; the value (char)0 makes preprocessUrl fall back to the
     * local file.separator, or '/' when that property is missing or longer than one character.
     */
    private char hostSeparatorChar;

    private static final String SPACE = " ";

    private static final String ESCAPED_SPACE = "%20";

    /**
     * Shared body of all public constructors. Either a URL or a downloader must be supplied,
     * otherwise IllegalArgumentException is thrown. It normalizes the URL, builds
     * ResourceProvisioning on the shared state and info, and chooses the first step from whether
     * provisioning reports a descriptor.
     */
    private Installer(ManagerFactoryInterface managerFactory,
            String url, String jadBase,
            ResourceDownloader resourceDownloader,
            boolean hostDownload, char hostSeparatorChar)
    {
        String processedUrl = null;

        if (url == null && resourceDownloader == null) {
            throw new IllegalArgumentException();
        }

        this.hostDownload = hostDownload;
        this.managerFactory = managerFactory;
        this.hostSeparatorChar = hostSeparatorChar;

        // info is created first because getInstallState builds the InstallerState around it, and
        // ResourceProvisioning below needs both objects.
        info = new InstallInfo(0);
        getInstallState();

        // preprocessUrl may throw exception if resourceDownloader is specified
        // and the url is garbage since we do not need to parse it in that case
        if (url != null) {
            try {
                processedUrl = preprocessUrl(url, jadBase);
            } catch (IllegalArgumentException e) {
                // With a downloader the URL is only informational, so a parse failure is swallowed
                // and processedUrl stays null.
                if (resourceDownloader == null) {
                    throw e;
                }
            }
        }

        // The raw URL, including any user:password part, is stored as the download location, while
        // the normalized URL goes to the JAD or JAR field below.
        info.setDownloadLocation(url);

        OTANotificationProviderInterface otaNotificationProvider = managerFactory.getOTANotificationProvider();

        resourceProvisioning =
                new ResourceProvisioning(resourceDownloader, state, info,
                        managerFactory.getFileManager(),
                        otaNotificationProvider,
                        hostDownload);

        // For in-memory installs whose URL did not parse, processedUrl is null here and
        // providesJad decides the start step alone.
        state.hasDescriptor = resourceProvisioning.providesJad(processedUrl);
        if (state.hasDescriptor) {
            info.setJadUrl(processedUrl);
            // A JAD install starts at step 1; otherwise steps 1 to 4 are skipped and the run
            // begins at the JAR step, where the manifest later supplies name, vendor and version.
            state.nextStep = DOWNLOAD_JAD_STEP;

        } else {
            info.setJarUrl(processedUrl);
            state.nextStep = DOWNLOAD_JAR_STEP;
        }
    }


    /**
     * Constructor. Used to install a suite from the specified URL.
     *
     * @param url URL of the JAD/JAR file of the MIDlet suite
     */
    public Installer(String url, ManagerFactoryInterface managerFactory) {
        // No host download, and the separator (char)0 makes preprocessUrl use the local
        // file.separator.
        this(managerFactory, url, null, null, false, (char)0);
    }


    /**
     * Constructor. Used in case when a suite or a LIBlet should be installed from
     * the specified URL to the remote host.
     *
     * @param url URL of the JAD/JAR file of the MIDlet suite
     */
    public Installer(String url, ManagerFactoryInterface managerFactory, boolean hostDownload,
            char hostSeparatorChar)
    {
        // Same as the URL-only form, but the separator lets preprocessUrl convert host-style paths
        // to '/' form.
        this(managerFactory, url, null, null, hostDownload, hostSeparatorChar);
    }


    /**
     * Constructor. Used in case when a LIBlet dependency from another
     * MIDlet should be installed from the specified URL.
     *
     * @param url URL of the JAD/JAR file of the LIBlet
     * @param jadBase URL of the JAD of the dependent MIDlet
     */
    public Installer(String url, String jadBase,
            ManagerFactoryInterface managerFactory,
            boolean hostDownload, char hostSeparatorChar) {
        // jadBase is the JAD URL of the dependent suite, used by preprocessUrl to resolve a
        // relative LIBlet URL.
        this(managerFactory, url, jadBase, null, hostDownload, hostSeparatorChar);

        // Marks this install as a dependency. Step 3 then skips dependency resolution,
        // checkPreviousVersion skips the already-installed LIBlet check, step 6 skips rebinding,
        // and the final cleanup keeps unused components.
        info.setIsDependency();
    }


    /**
     * Constructor. Used to install a suite directly from memory.
     *
     * @param jad array containing JAD descriptor of the MIDlet suite
     * @param jar array containing JAR file of the MIDlet suite
     * @param jadUrl virtual URL of the JAD descriptor
     */
    public Installer(byte[] jad, byte[] jar, String jadUrl,
            ManagerFactoryInterface managerFactory,
            boolean hostDownload,
            char hostSeparatorChar)
    {
        // The supplied downloader serves the two arrays, so an unparsable jadUrl does not fail
        // construction.
        this(managerFactory, jadUrl, null,
                new MemoryResourceDownloader(jad, jar),
                hostDownload, hostSeparatorChar);
    }


    /**
     * Constructor. Used to install a MIDlet from SD card or WMA SMS.
     *
     * @param descriptor source of the JAD descriptor, either byte[]
     * stored in memory or String
     */
    public Installer(Object descriptor,
                     ManagerFactoryInterface managerFactory)
    {
        // A String is used as the URL. A byte[] is wrapped in MemoryResourceDownloader with an
        // empty array as its first argument. Any other type leaves both URL and downloader null,
        // which the private constructor rejects with IllegalArgumentException.
        this(managerFactory, descriptor instanceof String ?
            (String)descriptor : null, null,
             descriptor instanceof byte[] ?
             new MemoryResourceDownloader(new byte[0], (byte[])descriptor) :
             null, false, (char)0);
    }

    /*
     * private method used in constructor
     * checks if the string is URL and if it is correct:
     * returns correct URL of the jad(if correct), or throws exception
     * or returns local file jad URL
     */
    private String preprocessUrl(String url, String jadBase) {
        HttpUrl baseUrl = null;
        boolean isUrl = false;

        String fileSeparator = System.getProperty("file.separator");
        char systemSeparator = '/';

        if (fileSeparator != null && fileSeparator.length() == 1) {
            systemSeparator = fileSeparator.charAt(0);
        }

        // A host separator set by the host-download constructors wins over the local one.
        char separator =
            (hostSeparatorChar == (char)0)? systemSeparator : hostSeparatorChar;

        // check if the string is URL
        try {
            if (url.startsWith("file:///")) {
                url = url.substring(8);

                // convert the path separators to the system local ones
                if (separator != '/') {
                    url = url.replace(separator, '/');
                }

            } else {
                // Any other string is parsed. Only a scheme marks it as absolute; a parse without
                // a scheme keeps baseUrl for resolution against jadBase, and a parse failure
                // leaves baseUrl null.
                baseUrl = new HttpUrl(url);
                if (baseUrl.scheme != null) {
                    isUrl = true;
                }
            }
        } catch (IllegalArgumentException iae) {
        }

        // A URL without a scheme is resolved against jadBase through HttpUrl when jadBase is not a
        // file URL. Otherwise it is handled as a file system path.
        if (!isUrl) {
            // use jadBase as a base url if parsed correctly
            if (jadBase != null && baseUrl != null &&
                    !jadBase.startsWith("file:/")) {
                baseUrl.addBaseUrl(jadBase);
                isUrl = true;

            } else {
                // check if the path is a relative path
                // and resolve it in case if need
                boolean relative = false;

                // convert the path separators to the system local ones
                if (separator != '/') {
                    url = url.replace(separator, '/');
                }

                // Relative-path detection happens only when there is a jadBase to resolve against;
                // without one every path is taken as rooted at the file system root.
                if (jadBase != null) {
                    char firstLetter = url.charAt(0);
                    // a path is absolute if it starts with '/'
                    if (firstLetter != '/' &&
                        // or with a drive name such as T:/
                        !(((firstLetter >= 'a' && firstLetter <= 'z') ||
                           (firstLetter >= 'A' && firstLetter <= 'Z')) &&
                          (url.charAt(1) == ':' && url.charAt(2) == '/'))) {
                        relative = true;
                    }
                }

                if (relative) {
                    url = jadBase.substring(0, jadBase.lastIndexOf('/') + 1) + url;
                } else {
                    // the URL relative to the local Filesystem root
                    url = "file:///" + url;
                }
            }
        }

        if (isUrl) {
            if (baseUrl.authority != null) {
                // get creditials from parsed URL and remove them from it if present
                setCredentials(baseUrl.userdata);
                baseUrl.authority = removeCredentials(baseUrl.authority);
            }
            url = baseUrl.toString();
        }

        return url;
    }


    /**
     * Splits userdata at the first colon, so "user:p:w" gives username "user" and password "p:w".
     * Userdata without a colon sets an empty password, and null leaves state untouched.
     */
    private void setCredentials(String userdata) {
        int colonNdx;

        if (userdata == null) {
            return;
        }

        colonNdx = userdata.indexOf(':');
        if (colonNdx == -1) {
            // no colon - no password
            state.setUsername(userdata);
            state.setPassword("");
        } else {
            state.setUsername(userdata.substring(0, colonNdx));
            state.setPassword(userdata.substring(colonNdx + 1));
        }
    }


    /**
     * Drops everything up to and including the first '@', so "user:pw@host:8080" becomes
     * "host:8080". A location without '@' is returned unchanged.
     */
    private static String removeCredentials(String location) {
        if (location.indexOf('@') == -1) {
            return location;
        }

        return location.substring(location.indexOf('@') + 1);
    }


    /**
     * Returns information about current state on the installation.
     *
     * @return install state information
     */
    public InstallerState getInstallState() {
        // Created lazily around info; the private constructor calls this right after creating
        // info, so later callers get the same object.
        if (state == null) {
            state = new InstallerState(info);
        }
        return state;
    }


    /**
     * Returns the ID of the MIDlet suite being installed.
     *
     * @return the ID of the MIDlet suite being installed
     */
    public int getSuiteId() {
        // The ID lives in the state's view of info; it is 0 or a placeholder until
        // checkPreviousVersion reuses an old ID or step 6 assigns a new one.
        return state.getID();
    }


    /**
     * Initialize the installer state.
     *
     * @exception InvalidJadException when the JAD does not have
     *   a required field or the field is invalid
     */
    protected void init() throws InvalidJadException {
        // Rewinds to the start step without touching stepToStop, so a limit set before install is
        // kept.
        state.nextStep = state.hasDescriptor ?
            DOWNLOAD_JAD_STEP : DOWNLOAD_JAR_STEP;
    }


    /**
     * Installs the MIDlet suite.
     *
     * @param ignorePreviousVersion to override version checks
     * @param ignoreUpdateLock true indicates to override the update lock
     * @param removeRMS true indicates to remove existing RMS
     * @param listener to notify about creation of the MIDlet suite, or null
     * @param client forced client assignment, may be null
     *
     * @return ID of the installed MIDlet suite
     */
    public int install(int storageId,
                       boolean ignorePreviousVersion,
                       boolean ignoreUpdateLock,
                       boolean removeRMS,
                       String client,
                       InstallListener listener)
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException,
            SecurityException {
        // The caller's listener goes through the suite registrator's wrapListener, and every later
        // status update is sent to the wrapped object.
        state.listener =
            managerFactory.getSuiteRegistrator().wrapListener(listener);

        state.ignorePreviousVersion = ignorePreviousVersion;
        state.ignoreUpdateLock = ignoreUpdateLock;
        state.removeRMS = removeRMS;
        state.storageId = storageId;
        state.client = client;
        // Storage root for the target storage ID, resolved once here for later steps.
        state.storageRoot = managerFactory.getFileManager()
                .getStorageRootFolder(state.storageId);
        // Resetting nextStep means that repeated install calls run the pipeline from its first
        // step again.
        init();

        return performInstall();
    }


    /**
     * Download a secondar component Jad and pause installation.
     *
     * @param originator the Installer of the first component
     * @param ignorePreviousVersion to override version checks
     * @param removeRMS true indicates to remove existing RMS
     * @param listener to notify about creation of the MIDlet suite, or null
     *
     * @return id of the installed secondary component
     */
    public int downloadComponentJadAndPause(Installer originator,
                                            int storageId,
                                            boolean ignorePreviousVersion,
                                            boolean removeRMS,
                                            InstallListener listener)
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException,
            SecurityException {
        // Convenience form that takes the suite ID from the originating installer's info.
        return downloadComponentJadAndPause(originator.info.getID(), storageId,
                                            ignorePreviousVersion, removeRMS,
                                            listener);
    }

    /**
     * Download a secondar component Jad and pause installation.
     *
     * @param originatorId suite id of the first component
     * @param ignorePreviousVersion to override version checks
     * @param removeRMS true indicates to remove existing RMS
     * @param listener to notify about creation of the MIDlet suite, or null
     *
     * @return id of the installed secondary component
     */
    public int downloadComponentJadAndPause(int originatorId,
                                            int storageId,
                                            boolean ignorePreviousVersion,
                                            boolean removeRMS,
                                            InstallListener listener)
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException,
            SecurityException {
        // Pausing is only defined for JAD-based installs, since the paused run must end before the
        // JAR is fetched.
        if (!state.isJADPresent()) {
            throw new InvalidJadException(InstallerErrorCodes.INVALID_JAD_URL, "application/java");
        }

        // The component temporarily carries the originating suite's ID. In this paused run no step
        // assigns a new one, because checkPreviousVersion does not set IDs for LIBlets and step 6
        // is not reached.
        info.setID(originatorId);
        // Forcing LIBlet mode makes step 1 skip its MIDlet-or-LIBlet detection.
        info.isLIBlet(true);

        // The loop runs while nextStep <= 5, so steps 1 to 5 execute and the run returns with
        // nextStep at 6. Because 6 does not exceed INSTALL_STEP_COUNT, no FINISHED status is sent.
        stepToStop = DOWNLOAD_JAR_STEP;
        // The update lock is never overridden for a component and no forced client is passed.
        return install(storageId, ignorePreviousVersion, false, removeRMS, null, listener);
    }

    /**
     * Restarts this suspended installation pipeline.
     *
     * @return Component id
     */
    protected int resumeComponentInstallation()
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException,
            SecurityException {
        // Restarts at the storage check, so the LIBlet's size and JAR URL are re-derived before
        // its JAR download in step 7.
        state.nextStep = CHECK_STORAGE_CAPACITY;

        // Lifts the pause limit so the loop can reach step 10, which ends the loop by setting
        // nextStep past stepToStop.
        stepToStop = INSTALL_STEP_COUNT;
        return performInstall();
    }


    /**
     * Perform install pipeline.
     *
     * @return Component id
     */
    protected int performInstall()
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException {
        // Allocated before any step runs, so the OutOfMemoryError handler below throws an existing
        // object instead of allocating a new one.
        InstallOOMException outOfMemoryError = new InstallOOMException();

        try {
        try {
            // Each step advances nextStep itself. A step that returns without advancing leaves the
            // reason in state.exception, which is thrown just below.
            while (state.nextStep <= stepToStop) {
                // Cleared per step so only an exception set during the current step can abort the
                // loop.
                state.exception = null;

                // Polled once per step, so a stopInstalling call takes effect at the next step
                // boundary unless it is blocked by ignoreCancel.
                if (state.stopInstallation) {
                    postInstallMsgBackToProvider("902 User Cancelled");
                    throw AMSIOException.newCancelledException("stopped");
                }

                switch (state.nextStep) {
                    case 1:
                        installStep1();
                        break;
                    case 2:
                        installStep2();
                        break;
                    case 3:
                        installStep3();
                        break;
                    case 4:
                        installStep4();
                        break;
                    case 5:
                        installStep5();
                        break;
                    case 6:
                        installStep6();
                        break;
                    case 7:
                        installStep7();
                        break;
                    case 8:
                        installStep8();
                        break;
                    case 9:
                        installStep9();
                        break;
                    case 10:
                        installStep10();
                        break;
                    default:
                        Logging.report(Logging.CRITICAL, LogChannels.LC_AMS,
                                       "Installer: Unknown step: " +
                                       state.nextStep);
                }

                // Steps such as version and domain checks report by setting state.exception
                // instead of throwing. Here the run is marked stopped and reported as cancelled,
                // and that exception is thrown.
                if (state.exception != null) {
                    state.stopInstallation = true;
                    postInstallMsgBackToProvider("902 User Cancelled");
                    throw state.exception;
                }
            }

        } catch (InvalidJadException ide) {
            // Each handler stores an InvalidJadException form of the failure in state.exception,
            // so the listener can read it with the FINISHED update, and then rethrows the original
            // exception.
            state.exception = ide;
            // make sure cleanup progress is indicated
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.FINISHED, state);
            }

            throw ide;

        } catch (AMSIOException ioe) {
            // An I/O failure is wrapped so that state.exception always holds an
            // InvalidJadException-compatible value.
            state.exception = new InvalidJadException(ioe);
            // make sure cleanup progress is indicated
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.FINISHED, state);
            }

            throw ioe;

        } catch (MIDletSuiteLockedException le) {
            // A locked suite is recorded as JAR_IS_LOCKED, keeping the lock exception's message.
            state.exception =
                new InvalidJadException(InstallerErrorCodes.JAR_IS_LOCKED, le.getMessage());
            // make sure cleanup progress is indicated
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.FINISHED, state);
            }

            throw le;
        } catch (RuntimeException re) {
            // Unexpected runtime failures, including the RuntimeException from assignNewId, are
            // reported to listeners as OTHER_ERROR.
            state.exception =
                new InvalidJadException(InstallerErrorCodes.OTHER_ERROR, re.getMessage());
            // make sure cleanup progress is indicated
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.FINISHED, state);
            }

            throw re;
        } catch (OutOfMemoryError oome) {
            // The original OutOfMemoryError is replaced by the preallocated InstallOOMException,
            // both in state and as the thrown value.
            state.exception = outOfMemoryError;
            // make sure cleanup progress is indicated
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.FINISHED, state);
            }

            throw outOfMemoryError;
        }
        // Only a run that passed INSTALL_STEP_COUNT reports FINISHED here. A paused run ends at 6
        // and stays silent, while failures already reported FINISHED in their handlers.
        if (state.nextStep > INSTALL_STEP_COUNT) {
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.FINISHED, state);
            }
        }

        } finally {
            // Runs on success, failure and pause alike. Temporary downloads are removed, and a
            // non-dependency install with dynamic components also prunes components that no suite
            // uses any more.
            resourceProvisioning.deleteTemporaryFiles();
            if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents &&
                    !info.isDependency()) {
                managerFactory.getDynamicComponentStorage().removeAllUnusedComponents();
            }
        }

        // Returns the previous version's ID, the newly assigned ID, or for a paused component the
        // originator ID set before the run.
        return info.getID();
    }


    /**
     * Step 1 downloads and reads the JAD, decides MIDlet versus LIBlet, rejects forbidden
     * attribute mixes, strips attributes outside the allowed naming rules, and requires name,
     * vendor, version and a supported IP version.
     */
    private void installStep1() throws AMSIOException, InvalidJadException {
        // A download problem is reported through state.exception; returning without advancing lets
        // performInstall throw it.
        String jadUrl = resourceProvisioning.downloadJad();
        if (state.exception != null) {
            return;
        }

        info.setJadUrl(jadUrl);

        // must be before checkAttributesMatch
        resourceProvisioning.postJadDownload();

        // Without dynamic components everything is installed as a MIDlet suite. A LIBlet mode
        // already forced by downloadComponentJadAndPause is kept.
        if (!managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
            info.isLIBlet(false);
        } else if (!info.isLIBlet()) {
            boolean libletNamePresent =
                    state.getProperty("LIBlet-Name") != null;
            boolean midletNamePresent =
                    state.getProperty("MIDlet-Name") != null;
            boolean libletNotifyPresent =
                    state.getProperty("LIBlet-Install-Notify") != null;
            boolean midletNotifyPresent =
                    state.getProperty("MIDlet-Install-Notify") != null;
            // Names decide first; the notify attributes break ties. For example, a JAD with
            // neither name but only LIBlet-Install-Notify is a LIBlet, and one with both names
            // falls to the notify test and is then rejected by checkForNotAllowedAttr.
            info.isLIBlet((libletNamePresent && !midletNamePresent) ||
                    (libletNamePresent == midletNamePresent &&
                            libletNotifyPresent && !midletNotifyPresent));
        }

        // Must run before removeInvalidAttributes, which would delete the other kind's attributes
        // this check looks for.
        checkForNotAllowedAttr(info, state);

        removeInvalidAttributes(info.isLIBlet(), state.jadProps);

        // check the required attributes
        checkJadAttributes();

        // Advances only after every check passed; each failing check above throws.
        state.nextStep++;
    }


    /**
     * Step 2 looks for an installed version and, for MIDlets, applies the domain check. Both
     * report through state.exception, so nextStep is advanced first and performInstall throws the
     * exception after this step.
     */
    private void installStep2() throws InvalidJadException, MIDletSuiteLockedException {
        state.nextStep++;

        // remember if this the first instance of the suite
        checkPreviousVersion();
        // isPreviousVersion is set only by the MIDlet branch of checkPreviousVersion, and the
        // domain is compared against the JAD URL.
        if (!info.isLIBlet() && state.isPreviousVersion) {
            // domains boundaries are checked for midlets only
            checkForDifferentDomains(info.getJadUrl());
        }
    }


    /**
     * Step 3 resolves dependencies. With dynamic components, a DependencyChain is built from a
     * progressive visitor, falling back to the default visitor, and a non-dependency install is
     * required. Otherwise the declared dependencies are only visited. Both paths end by failing on
     * required unresolved APIs.
     */
    private void installStep3() throws AMSIOException, InvalidJadException, MIDletSuiteLockedException {
        state.nextStep++;

        DependencyVisitorBase visitor = null;

        if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
            // A dependency install returns here, so it skips both chain building and the API check
            // below.
            if (info.isDependency()) {
                return;
            }
            // The field type is DependencyVisitorDefault, so the progressive visitor must extend
            // it; both the field and the local are set so later steps and the API check see the
            // same visitor.
            visitor = dependencies = new DependencyVisitorProgressive(this, state.listener,
                    managerFactory, info.isLIBlet());
            chain = new DependencyChain(visitor, managerFactory.getAPISettings().getMaxComponentPerSuite());

            try {
                dependencies.init(chain);
                chain.build();
            } catch (InvalidJadException ije) {
                if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
                    Logging.report(Logging.INFORMATION, LogChannels.LC_AMS,
                                   "Failed to build updated dependency chain: " + ije);
                }
                // A second attempt with the default visitor replaces both visitor and chain; only
                // when this also fails is the descriptor reported as invalid.
                visitor = dependencies = new DependencyVisitorDefault(this, state.listener,
                        managerFactory, info.isLIBlet());
                chain = new DependencyChain(visitor, managerFactory.getAPISettings().getMaxComponentPerSuite());

                try {
                    dependencies.init(chain);
                    chain.build();
                } catch (InvalidJadException ije1) {
                    postInstallMsgBackToProvider("906 Invalid Descriptor");
                    throw ije1;
                }
            }
        }

        if (!managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
            visitor = new DependencyVisitorBase(managerFactory);
            // Dependencies are read from the current install state's properties; a malformed
            // declaration surfaces as IllegalArgumentException and is reported as
            // INVALID_PACKAGING.
            for (Dependency dependency : visitor.getDependenciesFromProperties(getInstallState(), false)) {
                try {
                    dependency.accept(visitor);
                } catch (IllegalArgumentException iae) {
                    throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING, iae);
                }
            }
        }

        checkAPIDependencies(visitor);
    }

    /**
     * Fails on the first required standard API, then on the first required proprietary API, that
     * the visitor could not resolve; optional ones are ignored. Every failure posts 915 before
     * being rethrown.
     */
    private void checkAPIDependencies(DependencyVisitorBase visitor)
                        throws AMSIOException, MIDletSuiteLockedException, InvalidJadException {
        try {
            int i;

            Vector unresolvedDependenciesOnStandard =
                                                     visitor.getUnresolvedDependenciesOnStandard();

            for (i = 0; i < unresolvedDependenciesOnStandard.size(); ++i) {
                if (((DependencyOnStandard)unresolvedDependenciesOnStandard.elementAt(i))
                    .isRequired()) {
                    throw new InvalidJadException(
                        InstallerErrorCodes.INVALID_PACKAGING,
                        ((DependencyOnStandard)unresolvedDependenciesOnStandard.elementAt(i))
                            .getStandardCanonicalName());
                }
            }

            Vector unresolvedDependenciesOnProprietaryAPI =
                                                           visitor.getUnresolvedDependenciesOnProprietaryAPI();

            for (i = 0; i < unresolvedDependenciesOnProprietaryAPI.size(); ++i) {
                if (((DependencyOnProprietaryAPI)unresolvedDependenciesOnProprietaryAPI
                     .elementAt(i)).isRequired()) {
                    throw new InvalidJadException(
                        InstallerErrorCodes.INVALID_PACKAGING,
                        ((DependencyOnProprietaryAPI)unresolvedDependenciesOnProprietaryAPI.elementAt(i))
                            .getAPIName());
                }
            }

        } catch (InvalidJadException ije) {
            postInstallMsgBackToProvider("915 One or more missing dependency");
            throw ije;
        }
    }

    /**
     * Rebuilds the dependency chain of every installed MIDlet suite, and then every installed
     * component, so their stored component lists follow what is now installed. Components are
     * rebound with service binding enabled and suites without.
     */
    private void rebindSuites() throws AMSIOException, MIDletSuiteLockedException {
        DynamicComponentStorageInterface dynamicComponentStorage = managerFactory.getDynamicComponentStorage();
        MIDletSuiteStorageInterface miDletSuiteStorage = managerFactory.getMIDletSuiteStorage();

        try {
            int[] midletIds = miDletSuiteStorage.getAllMidletIds();
            for (int midletId : midletIds) {
                rebindSuite(midletId, false);
            }

            int[] componentIds = dynamicComponentStorage.getAllComponentIds();
            for (int componentId : componentIds) {
                rebindSuite(componentId, true);
            }
        } catch (IOException e) {
            // Storage enumeration failures are wrapped as a file I/O AMSIOException with no file
            // name.
            throw AMSIOException.newFileIOException(null, e);
        }
    }

    /**
     * Recomputes the LIBlets one installed suite or component resolves to, and writes the new
     * component ID list only when it differs from the stored one and, for MIDlet installs, the
     * clients still intersect. The install's own ID is skipped.
     */
    private void rebindSuite(int suiteId, boolean setServices) throws AMSIOException, MIDletSuiteLockedException {
        if (suiteId == getSuiteId()) {
            return;
        }

        DynamicComponentStorageInterface dynamicComponentStorage = managerFactory.getDynamicComponentStorage();

        for (int i = 0; i < MAX_REBINDING_ATTEMPT_COUNT; i++) {
            try {
                int[] componentIds = dynamicComponentStorage.getSuiteComponentIds(suiteId);

                DependencyVisitorInternal visitor =  new DependencyVisitorInternal(suiteId, this,
                        state.listener, managerFactory, setServices);
                DependencyChain chain = new DependencyChain(visitor, managerFactory.getAPISettings().getMaxComponentPerSuite());
                visitor.init(chain);
                chain.build();

                // A chain with no LIBlet dependencies may return null, which is treated as an
                // empty list.
                DependencyOnLIBlet[] dependencies = chain.getDependencies(null);
                if (dependencies == null) {
                    dependencies = new DependencyOnLIBlet[0];
                }
                // Compared as sets: same length, and each new ID found among the stored ones. For
                // example, stored {4,7} against {7,4} counts as equal and nothing is written,
                // while stored {4} against {4,9} differs.
                boolean equal = (componentIds.length == dependencies.length);
                for (int i1 = 0; i1 < dependencies.length && equal; i1++) {
                    equal = false;
                    int dependencyId = dependencies[i1].getComponentId();
                    for (int i2 = 0; i2 < componentIds.length && !equal; i2++) {
                        if (dependencyId == componentIds[i2]) {
                            equal = true;
                        }
                    }
                }

                if (!equal) {
                    boolean success = true;
                    // The client check is tied to what is being installed, not to suiteId. For a
                    // LIBlet install the new list is written without it.
                    if (!info.isLIBlet()) {
                        // Starts from the rebound suite's own client string and narrows it by
                        // every resolved dependency's clients; a dependency without a client
                        // string imposes no limit.
                        String[] commonClients = {dynamicComponentStorage.getComponentClient(suiteId)};
                        for (DependencyOnLIBlet dep : dependencies) {
                            if (dep.wasResolved()) {
                                String clients = dynamicComponentStorage.getComponentClient(dep.getComponentId());
                                if (clients == null) {
                                    continue;
                                }
                                commonClients = intersectClients(commonClients, clients);
                                // An empty intersection leaves the stored list unchanged rather
                                // than binding the suite to components none of its clients may
                                // use.
                                if (commonClients.length == 0) {
                                    if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
                                        Logging.report(Logging.INFORMATION,
                                                LogChannels.LC_SECURITY, "Rebind attempt "
                                                + i + ": dependency chain produced empty client intersection");
                                    }
                                    success = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (success) {
                        int[] newComponentIds = new int[dependencies.length];
                        for (int i1 = 0; i1 < dependencies.length; i1++) {
                            newComponentIds[i1] = dependencies[i1].getComponentId();
                        }
                        // Stores the chain's IDs in chain order.
                        managerFactory.getDynamicComponentStorage().setSuiteComponentIds(suiteId, newComponentIds);
                    }
                }
                // Any completed attempt ends the loop, whether or not it wrote anything.
                break;

            } catch (InvalidJadException ije) {
                // A chain that cannot be built for this suite is left as stored, with no retry.
                break;
            } catch (IllegalArgumentException iae) {
                // try again
            }
        }
    }

    /**
     * Step 4 reads the JAR size, checks MIDlet storage needs against free space, and resolves the
     * JAR URL against the JAD URL. It also reruns when a paused LIBlet resumes.
     */
    private void installStep4() throws AMSIOException, InvalidJadException {
        int liBletsSize = 0;
        String attributeName = SuitePropertiesUtils.getJarSizePropName(info.isLIBlet());

        String attribute = state.jadProps.getProperty(attributeName);

        if (attribute == null) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            // The size attribute is required: the MIDlet or LIBlet form, as chosen by
            // getJarSizePropName.
            throw new InvalidJadException(InstallerErrorCodes.MISSING_JAR_SIZE, attributeName);

        } else {
            try {
                // Non-numeric sizes such as "12k" fail Integer.parseInt and are reported as
                // INVALID_VALUE for that attribute.
                info.setExpectedJarSize(Integer.parseInt(attribute));
            } catch (NumberFormatException nfe) {
                postInstallMsgBackToProvider("906 Invalid Descriptor");
                throw new InvalidJadException(InstallerErrorCodes.INVALID_VALUE, attributeName);
            }
        }
        // Only MIDlet suites get a capacity check; a LIBlet's sizes are added to its parent
        // suite's total here instead.
        if (!info.isLIBlet()) {
            int dataSize;
            attributeName = "MIDlet-Data-Size";
            attribute = state.jadProps.getProperty(attributeName);

            // A missing MIDlet-Data-Size counts as 0 bytes.
            if (attribute == null) {
                dataSize = 0;
            } else {
                try {
                    dataSize = Integer.parseInt(attribute);
                } catch (NumberFormatException nfe) {
                    postInstallMsgBackToProvider("906 Invalid Descriptor");
                    throw new InvalidJadException(InstallerErrorCodes.INVALID_VALUE, attributeName);
                }
            }

            if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
                // Recomputed from zero on each run as the sum of the expected JAR sizes of all
                // LIBlets still to be installed, taken from their paused installers.
                info.setExpectedLibletJarSize(0);
                if (dependencies != null) {
                    Enumeration componentsToInstall = dependencies.getToBeInstalledLIBlets().elements();
                    while (componentsToInstall.hasMoreElements()) {
                        Installer liInstaller = ((DependencyOnLIBlet)componentsToInstall.nextElement()).getInstaller();
                        info.setExpectedLibletJarSize(
                                info.getExpectedLibletJarSize() + liInstaller.info.getExpectedJarSize());
                    }
                    componentsToInstall = dependencies.getToBeInstalledLIBlets().elements();
                    while (componentsToInstall.hasMoreElements()) {
                        Installer liInstaller = ((DependencyOnLIBlet)componentsToInstall.nextElement()).getInstaller();

                        // Each pending LIBlet also adds its declared non-shared and shared data
                        // sizes to the suite's data size; a non-numeric value aborts with
                        // INVALID_VALUE.
                        attributeName = "LIBlet-NonShared-Data-Size";
                        attribute = liInstaller.state.jadProps.getProperty(attributeName);
                        if (attribute != null) {
                            try {
                                dataSize += Integer.parseInt(attribute);
                            } catch (NumberFormatException nfe) {
                                postInstallMsgBackToProvider("906 Invalid Descriptor");
                                throw new InvalidJadException(InstallerErrorCodes.INVALID_VALUE, attributeName);
                            }
                        }

                        attributeName = "LIBlet-Shared-Data-Size";
                        attribute = liInstaller.state.jadProps.getProperty(attributeName);
                        if (attribute != null) {
                            try {
                                dataSize += Integer.parseInt(attribute);
                            } catch (NumberFormatException nfe) {
                                postInstallMsgBackToProvider("906 Invalid Descriptor");
                                throw new InvalidJadException(InstallerErrorCodes.INVALID_VALUE, attributeName);
                            }
                        }
                    }

                    componentsToInstall = dependencies.getAlreadyInstalledLIBlets().elements();
                    while (componentsToInstall.hasMoreElements()) {
                        DependencyOnLIBlet dep = (DependencyOnLIBlet)componentsToInstall.nextElement();
                    }
                }
                liBletsSize += info.getExpectedLibletJarSize();
            }

            // Required bytes = LIBlet JARs + JAR + 2 × JAD length + 3 × JAD URL length + data. For
            // example, 100000 + 4000 (2000-byte JAD) + 120 (40-character URL) + 5000 = 109120
            // bytes.
            int suiteJarSize = liBletsSize + (info.getExpectedJarSize() +
                                      state.jad.length * 2 +
                                      (info.getJadUrl() == null ? 0 : info.getJadUrl().length() * 3)
                                      + dataSize);
            long availableSize =
                managerFactory.getFileManager().getBytesAvailableForFiles(state.storageId);

            // Reported in KB rounded up, so 109120 bytes shows as (109120 + 1023) / 1024 = 107 KB.
            if (suiteJarSize > availableSize) {
                postInstallMsgBackToProvider("901 Insufficient Memory");
                throw new InvalidJadException(InstallerErrorCodes.INSUFFICIENT_STORAGE,
                     "Required size: " + Long.toString((suiteJarSize + 1023) / 1024) +
                                      " KB, available size: " +
                                      Long.toString((availableSize + 1023) / 1024) +
                                      " KB.");
            }
        }

        attributeName = SuitePropertiesUtils.getJarUrlPropName(info.isLIBlet());
        String jadUrl = info.getJadUrl();
        String jarUrlProp = state.jadProps.getProperty(attributeName);
        // The JAR URL may be relative to the JAD URL; an unparsable value is ignored and the JAR
        // URL from construction is kept. Resolving it can also replace the credentials in state.
        if (jadUrl != null && jadUrl.length() != 0 && jarUrlProp != null) {
            try {
                info.setJarUrl(preprocessUrl(jarUrlProp, jadUrl));
            } catch (IllegalArgumentException iae) {
            }

        } else {
            // Without a JAD URL or a JAR URL attribute there is nothing to resolve.
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            throw new InvalidJadException(InstallerErrorCodes.MISSING_JAR_URL, attributeName);
        }
        // Reached only when the JAR URL attribute and a non-empty JAD URL both exist.
        state.nextStep++;
    }


    /**
     * Step 5 is the last point at which a cancel request is honoured before the JAR step.
     */
    private void installStep5() throws AMSIOException, InvalidJadException {
        // Checked under the state lock that stopInstalling also takes, so a concurrent stop is
        // either seen here or made after this check.
        synchronized (state) {
            if (state.stopInstallation) {
                postInstallMsgBackToProvider("902 User Cancelled");
                throw AMSIOException.newCancelledException("stopped");
            }
            state.ignoreCancel = true;
        }

        synchronized (state) {
            state.ignoreCancel = false;
        }

        state.nextStep++;
    }


    /**
     * Step 6 completes each pending LIBlet installer, records the IDs of new and non-common
     * installed LIBlets and the imported service names, assigns an ID for a fresh install, and
     * rebinds other suites.
     */
    private void installStep6() throws AMSIOException, InvalidJadException, MIDletSuiteLockedException {
        state.nextStep++;

        if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents
                && dependencies != null) {
            Enumeration depsEnum = null;
            // With the services framework, LIBlets are ordered so that each one comes after the
            // last already placed LIBlet for which chain.hasDependency(dep, d) holds.
            if (managerFactory.getAPISettings().getUsedComponents().enableServicesFramework) {
                Vector sortedDeps = dependencies.getToBeInstalledLIBlets();
                Vector sortedList = new Vector();
                if (sortedDeps != null && !sortedDeps.isEmpty()) {
                    Enumeration deps = sortedDeps.elements();
                    sortedList.addElement(deps.nextElement());
                    while (deps.hasMoreElements()) {
                        DependencyOnLIBlet dep = (DependencyOnLIBlet)deps.nextElement();
                        int idx = 0;
                        for (int i = 0; i < sortedList.size(); i++) {
                            DependencyOnLIBlet d = (DependencyOnLIBlet)sortedList.elementAt(i);
                            if (chain.hasDependency(dep, d)) {
                                idx = i + 1;
                            }
                        }
                        // For example, start with [A]. B, with hasDependency(B, A), goes to index
                        // 1, giving [A, B]. C, with no such link, goes to index 0, giving [C, A,
                        // B].
                        sortedList.add(idx, dep);
                    }
                }
                depsEnum = sortedList.elements();
            } else {
                depsEnum = dependencies.getToBeInstalledLIBlets().elements();
            }
            DependencyOnLIBlet dep = null;
            while (depsEnum.hasMoreElements()) {
                try {
                    dep = (DependencyOnLIBlet)depsEnum.nextElement();
                    Installer liInstaller = dep.getInstaller();
                    if (managerFactory.getAPISettings().getUsedComponents().enableServicesFramework) {
                        // The paused LIBlet installer is given its own dependency list before
                        // resuming; step 7 reads it as depsList.
                        liInstaller.depsList = chain.getDependencies(dep);
                    }
                    // Runs the LIBlet from step 4 through storage; on return its info holds the
                    // component ID it was stored under.
                    liInstaller.resumeComponentInstallation();
                    int count = info.getComponentCnt();
                    info.setComponentCnt(count + 1);
                    // Appends the component ID to this install's list, and marks the dependency
                    // resolved so later checks such as checkNameSpaceConflicts and getClients
                    // include it.
                    info.setComponentId(count, liInstaller.info.getID());
                    dep.setComponentId(liInstaller.info.getID());
                    dep.setResolved();
                } catch (AMSIOException ae) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                           "Error during " + dep.getJADUrl() + " component installation, " +
                           "reason: " + ae.getReason() + " (" +
                           InstallerErrorMessages.getCodeAsString(ae.getReason()) +
                           "), message: " + ae.getMessage());
                    }
                    // A failed optional LIBlet is logged and skipped, leaving it unresolved; a
                    // failed required one posts 915 and aborts the whole install.
                    if (dep.isRequired()) {
                        postInstallMsgBackToProvider("915 One or more missing dependency");
                        throw ae;
                    }
                }
            }

            depsEnum = dependencies.getAlreadyInstalledLIBlets().elements();
            while (depsEnum.hasMoreElements()) {
                DependencyOnLIBlet dep1 = (DependencyOnLIBlet)depsEnum.nextElement();
                // Already installed LIBlets join the component list unless storage marks them as
                // common.
                if (!managerFactory.getDynamicComponentStorage().isCommon(dep1.getComponentId())) {
                    int count = info.getComponentCnt();
                    info.setComponentCnt(count + 1);
                    info.setComponentId(count, dep1.getComponentId());
                }
            }

            if (managerFactory.getAPISettings().getUsedComponents().enableServicesFramework) {
                Vector servicesDep = dependencies.getServicesDep();
                if (servicesDep != null && !servicesDep.isEmpty()) {
                    // Imported names are copied in getServicesDep order; step 7's
                    // performServiceBinding acts only when this array has been set.
                    info.setImportedServiceNames(new String[servicesDep.size()]);
                    for (int i = 0; i < info.getImportedServiceNames().length; i++) {
                        info.getImportedServiceNames()[i] =
                                ((DependencyOnService)servicesDep.elementAt(i)).getServiceName();
                    }
                }
            }
        }

        // An update keeps the ID copied from the installed version by checkPreviousVersion.
        if (!state.isPreviousVersion) {
            // a new installation gets a fresh ID
            assignNewId();
        }

        // Other suites are rebound only after this install has its ID, because rebindSuite skips
        // that ID.
        if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents
                && dependencies != null && !info.isDependency()) {
            rebindSuites();
        }
    }

    /**
     * Lists the chain entries not marked resolved, such as optional LIBlets whose install failed
     * in step 6. The result is empty when no dependency visitor was built.
     */
    public Vector getUnresolvedDependencies() {
        Vector result = new Vector();

        if (dependencies != null) {
            Enumeration deps = dependencies.chain.dependencyEnumeration();
            while (deps.hasMoreElements()) {
                Dependency dep = (Dependency)deps.nextElement();
                if (!dep.wasResolved()) {
                    result.addElement(dep);
                }
            }
        }

        return result;
    }

    /**
     * Builds a map of every entry name in the new JAR and in each resolved pending or installed
     * LIBlet. It fails with LIBLET_NAMESPACE_COLLISION on the first name seen twice. For example,
     * com/a/X.class in both the suite and a LIBlet names that entry.
     */
    private Hashtable checkNameSpaceConflicts()
        throws IOException, InvalidJadException, MIDletSuiteLockedException {

        Hashtable allResources = new Hashtable();
        String[] newFiles = managerFactory.getJarReader().getJarEntryNames(info.getJarFilename());

        for (int m = 0; m < newFiles.length; m++) {
            // With the services framework on, META-INF/services entries are excluded, since
            // several components may each declare services.
            if (!managerFactory.getAPISettings().getUsedComponents().enableServicesFramework ||
                !newFiles[m].startsWith("META-INF/services")) {
                allResources.put(newFiles[m], newFiles[m]);
            }
        }
        // Each JAR has a manifest, so it is removed after every component is added; otherwise the
        // next component's manifest would count as a collision.
        allResources.remove("META-INF/MANIFEST.MF");
        if (dependencies == null) {
            return allResources;
        }

        Enumeration deps = dependencies.getToBeInstalledLIBlets().elements();

        while (deps.hasMoreElements()) {
            DependencyOnLIBlet dep = (DependencyOnLIBlet)deps.nextElement();
            // LIBlets whose install failed in step 6 contribute no names.
            if (!dep.wasResolved()) {
                continue;
            }
           Installer installer = dep.getInstaller();
           String[] names = managerFactory.getDynamicComponentStorage().getComponentJarEntryNames(
                                                                              installer.info.getID());
           for (int l = 0; l < names.length; l++) {
                if (managerFactory.getAPISettings().getUsedComponents().enableServicesFramework &&
                    names[l].startsWith("META-INF/services")) {
                    continue;
                }
                String previous = (String)allResources
                    .put(names[l], names[l]);

                if (previous != null) {
                    throw new InvalidJadException(InstallerErrorCodes.LIBLET_NAMESPACE_COLLISION, names[l]);
                }
            }
            allResources.remove("META-INF/MANIFEST.MF");
        }

        deps = dependencies.getAlreadyInstalledLIBlets().elements();
        while (deps.hasMoreElements()) {
            DependencyOnLIBlet dep = (DependencyOnLIBlet)deps.nextElement();

            String[] names = managerFactory.getDynamicComponentStorage().getComponentJarEntryNames(
                                                                              dep.getComponentId());
            for (int l = 0; l < names.length; l++) {
               if (managerFactory.getAPISettings().getUsedComponents().enableServicesFramework &&
                   names[l].startsWith("META-INF/services")) {
                   continue;
               }

               String previous = (String)allResources.put(names[l], names[l]);
               if (previous != null) {
                    throw new InvalidJadException(InstallerErrorCodes.LIBLET_NAMESPACE_COLLISION, names[l]);
                }
            }
            allResources.remove("META-INF/MANIFEST.MF");
        }

        return allResources;
    }

    /**
     * Step 7 downloads the JAR, checks namespaces and the manifest, verifies each MIDlet class,
     * matches the JAD or takes the missing attributes from the manifest, authenticates clients,
     * binds services and records the assigned client.
     */
    private void installStep7()
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException {

        // post the queued delete notifications
        managerFactory.getOTANotificationProvider().postQueuedDeleteMsgsBackToProvider(state.proxyUsername, state.proxyPassword);

        // Like step 1, a download problem is reported through state.exception; the step returns
        // without advancing and performInstall throws it.
        resourceProvisioning.downloadJar();
        if (state.exception != null) {
            return;
        }
        info.setJarFilename(resourceProvisioning.getDownloadedJarFileName());

        int actualJarSize =
            resourceProvisioning.getDownloadedJarSize();

        try {
            if (state.listener != null) {
                state.listener.updateStatus(InstallListener.VERIFYING_SUITE,
                                            state);
            }

            // Stays null for LIBlets and when dynamic components are off; it is later handed to
            // performServiceBinding as the combined entry names.
            Hashtable names = null;
            if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
                try {
                    if (!info.isLIBlet()) {
                        names = checkNameSpaceConflicts();
                    }
                } catch (OutOfMemoryError oome) {
                    try {
                        postInstallMsgBackToProvider("901 Insufficient Memory");
                    } catch (Throwable t) {
                        if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                            Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                    "Throwable during posting the install message");
                        }
                    }
                    // Running out of memory while comparing entry names is reported as a corrupt
                    // JAR.
                    throw new InvalidJadException(InstallerErrorCodes.CORRUPT_JAR, "Out of memory");

                } catch (InvalidJadException ije) {
                    // A collision posts 917; any other validation failure from the check posts
                    // 907.
                    postInstallMsgBackToProvider(ije.getReason() == InstallerErrorCodes.LIBLET_NAMESPACE_COLLISION ?
                            "917 LIBlet namespace collision" : "907 Invalid JAR");

                    throw ije;
                } catch (IOException ioe) {
                    postInstallMsgBackToProvider("907 Invalid JAR");
                    throw new InvalidJadException(InstallerErrorCodes.CORRUPT_JAR, ioe.toString());
                }
            }

            // read manifest because it has the version info
            try {
                state.manifest =
                    managerFactory.getJarReader().readJarEntry(info.getJarFilename(),
                                                               "META-INF/MANIFEST.MF");
                // A JAR without a manifest entry is rejected as corrupt.
                if (state.manifest == null) {
                    postInstallMsgBackToProvider("907 Invalid JAR");
                    throw new InvalidJadException(InstallerErrorCodes.CORRUPT_JAR,
                                                  "META-INF/MANIFEST.MF");
                }

            } catch (OutOfMemoryError oome) {
                try {
                    postInstallMsgBackToProvider("901 Insufficient Memory");
                } catch (Throwable t) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Throwable during posting the install message");
                    }
                }
                // Running out of memory while reading the manifest is reported as TOO_MANY_PROPS.
                throw new InvalidJadException(InstallerErrorCodes.TOO_MANY_PROPS);

            } catch (IOException ioe) {
                postInstallMsgBackToProvider("907 Invalid JAR");
                throw new InvalidJadException(InstallerErrorCodes.CORRUPT_JAR,
                                              "META-INF/MANIFEST.MF");
            }

            ManifestProperties mp = new ManifestProperties();

            try {
                mp.load(new ByteArrayInputStream(state.manifest));

                // The manifest may not carry the JAR URL, JAR size or dependency JAD URL
                // attributes of its own kind.
                checkForJarNotAllowedAttr(info, mp);

                // 'cache' the manifest attributes for later comparison
                state.jarProps = mp;

                // Only standard and proprietary API dependencies are rechecked, now read from the
                // install state with jarProps set; LIBlet and service dependencies were handled in
                // steps 3 and 6.
                DependencyVisitorBase visitor =  new DependencyVisitorBase(managerFactory);
                for (Dependency dependency : visitor.getDependenciesFromProperties(getInstallState(), false)) {
                    if (dependency.getType() == Dependency.TYPE_STANDARD
                            || dependency.getType() == Dependency.TYPE_PROPRIETARY) {
                        try {
                            dependency.accept(visitor);
                        } catch (IllegalArgumentException iae) {
                            throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING, iae);
                        }
                    }
                }

                checkAPIDependencies(visitor);

            } catch (OutOfMemoryError oome) {
                // The parsed manifest bytes are dropped on failure so they are not held after the
                // step aborts.
                state.manifest = null;

                try {
                    postInstallMsgBackToProvider("901 Insufficient Memory");
                } catch (Throwable t) {
                    if (Logging.REPORT_LEVEL <= Logging.WARNING) {
                        Logging.report(Logging.WARNING, LogChannels.LC_AMS,
                                "Throwable while posting install message ");
                    }
                }
                throw new InvalidJadException(InstallerErrorCodes.TOO_MANY_PROPS);

            } catch (InvalidJadException ije) {
                state.manifest = null;

                try {
                    postInstallMsgBackToProvider("907 Invalid JAR");
                } catch (Throwable t) {
                    // nothing to do here - exception will be thrown anyway
                }
                throw ije;
            }

            // Filters the manifest attributes by the same naming rules step 1 applied to the JAD.
            removeInvalidAttributes(info.isLIBlet(), state.jarProps);

            int   i = 1;
            MIDletInfo midletInfo;

            // Scanning stops at the first index with no MIDlet entry, so MIDlet-1 and MIDlet-2
            // followed by MIDlet-4 verifies only the first two.
            for (; (midletInfo = SuitePropertiesUtils.getMidletInfo(state, i)) != null ;i++) {
                try {
                    verifyMIDlet(midletInfo.classname);

                    MIDletInfo mi = SuitePropertiesUtils.getRawLocalizedMidletInfo(state, i);
                    if (mi != null) {
                        String alternateClassName = mi.classname;
                        if (alternateClassName != null && alternateClassName.length() > 0) {
                            if (!alternateClassName.equals(midletInfo.classname)) {
                                // A localized entry with a different class name must also exist in
                                // the JAR.
                                verifyMIDlet(alternateClassName);
                            }
                        }
                    }
                } catch (InvalidJadException ije) {
                    // the localized class name is checked the same way
                    // as the class name of the midletInfo itself
                    if (ije.getReason() == InstallerErrorCodes.INVALID_VALUE) {
                        // if the JAD has a MIDlet-N entry the descriptor
                        // is invalid, otherwise the JAR is
                        String key = "MIDlet-" + i;

                        // A bad MIDlet-N value is blamed on the descriptor when the JAD declares
                        // that key, otherwise on the JAR.
                        if (state.jadProps == null ||
                                state.jadProps.getProperty(key) == null) {
                            postInstallMsgBackToProvider("907 Invalid JAR");

                        } else {
                            postInstallMsgBackToProvider("906 Invalid Descriptor");
                        }

                    } else {
                        postInstallMsgBackToProvider("907 Invalid JAR");
                    }

                    throw ije;
                }
            }

            // Re-run now that manifest attributes are part of the state, so a
            // MIDlet-Name/LIBlet-Name mix across JAD and JAR is caught.
            checkForNotAllowedAttr(info, state);

            if (state.isJADPresent()) {
                // check if the MIDlet suite is the same as
                // the one that was downloaded
                if (actualJarSize != info.getExpectedJarSize()) {
                    postInstallMsgBackToProvider("904 JAR size mismatch");
                    throw new InvalidJadException(
                        InstallerErrorCodes.JAR_SIZE_MISMATCH,
                        "MIDlet-Jar-Size");
                }

                String attributeName = SuitePropertiesUtils.getNamePropName(info.isLIBlet());
                // Name, version and vendor taken from the JAD must equal the manifest values; a
                // missing manifest value counts as a mismatch.
                if (!info.getSuiteName().equals(mp.getProperty(attributeName))) {
                    postInstallMsgBackToProvider("905 Attribute Mismatch");
                    throw new InvalidJadException(
                                              InstallerErrorCodes.SUITE_NAME_MISMATCH, attributeName);
                }

                attributeName = SuitePropertiesUtils.getVersionPropName(info.isLIBlet());
                if (!info.getSuiteVersion().equals(mp.getProperty(attributeName))) {
                    postInstallMsgBackToProvider("905 Attribute Mismatch");
                    throw new InvalidJadException(
                                              InstallerErrorCodes.VERSION_MISMATCH, attributeName);
                }

                attributeName = SuitePropertiesUtils.getVendorPropName(info.isLIBlet());
                if (!info.getSuiteVendor().equals(mp.getProperty(attributeName))) {
                    postInstallMsgBackToProvider("905 Attribute Mismatch");
                    throw new InvalidJadException(
                                              InstallerErrorCodes.VENDOR_MISMATCH, attributeName);
                }

            } else {
                // if there was no JAD, we have to check for
                // the required attributes now
                info.setExpectedJarSize(actualJarSize);
                // Without a JAD, steps 1 to 4 never ran, so name, vendor and version come from the
                // manifest here.
                checkJarAttributes(mp);
                // The previous-version lookup also happens here for JAR-only installs; its result
                // is checked by step 8 and the domain check in step 9.
                checkPreviousVersion();
            }

            String[] oldClients = new String[0];
            // Authenticated client list; it stays empty when MEEP security is off.
            String[] newClients = getClients();
            
            if (managerFactory.getAPISettings().getUsedComponents().enableServicesFramework) {

                Hashtable containedServices = null;
                // discover services inside the Jar
                try {
                    // Failure to scan the JAR for services is logged and treated as a JAR without
                    // services.
                    containedServices = managerFactory.getServicesStorage().getJarServices(info.getJarFilename());
                } catch (Throwable t) {
                    if (Logging.REPORT_LEVEL <= Logging.ERROR) {
                        Logging.report(Logging.ERROR, LogChannels.LC_AMS,
                                "Failure getting services from the jar: " + t);
                    }
                }
                if (containedServices != null && !containedServices.isEmpty()) {
                    // Flattens service name to provider array mappings, relying on keySet() and
                    // values() of the unmodified Hashtable iterating in the same order. For
                    // example, {S1→[P1,P2], S2→[P3]} gives names [S1,S2], lengths [2,1] and
                    // classes [P1,P2,P3].
                    info.setContainedServiceNames((String[]) containedServices.keySet().toArray(new String[containedServices.size()]));
                    Collection providers = containedServices.values();
                    // Compute the required size for the array holding the service providers
                    int providersLength = 0;
                    for( Iterator p = providers.iterator(); p.hasNext();) {
                        String[] pr = (String[])p.next();
                        providersLength = providersLength + pr.length;
                    }
                    // construct now the resulting serviceProviderClasses array
                    info.setContainedServiceProvidersLen(new int[containedServices.size()]);
                    info.setServiceProviderClasses(new String[providersLength]);
                    // fill up the array, the order of serviceNames and serviceProvidersLen must be preserved!!
                    Iterator providersIT = providers.iterator();
                    int i1 = 0, j = 0;
                    while (providersIT.hasNext()) {
                        String[] prov = (String[])providersIT.next();
                        info.getContainedServiceProvidersLen()[i1++] = prov.length;
                        System.arraycopy(prov, 0, info.getServiceProviderClasses(), j, prov.length);
                        j += prov.length;
                    }

                    if (info.isLIBlet()) {
                        if (depsList != null){
                            // A LIBlet that provides services records the dependency list its
                            // parent set before resuming it.
                            info.setComponentCnt(depsList.length);
                            for (int k = 0; k < depsList.length; k++) {
                                info.setComponentId(k, depsList[k].getComponentId());
                            }
                        }
                    }

                }

                if (!info.isLIBlet()) {
                    // For MIDlets the binding result replaces the client list; for LIBlets the
                    // result is discarded and the authenticated clients are kept.
                    newClients = performServiceBinding(names, newClients);
                } else {
                    performServiceBinding(names, newClients);
                    // check that exported services are the same as in the manifest
                    String exportedServices = state.jadProps.getProperty(
                             "LIBlet-Services");
                    // The JAD value of LIBlet-Services takes precedence over the manifest value.
                    if (exportedServices == null) {
                        exportedServices =
                             mp.getProperty("LIBlet-Services");
                    }
                    if (exportedServices != null) {
                        boolean failed = false;
                        String missingService = null;
                        // Every comma-separated exported name must be a service found in the JAR,
                        // and every provider class must exist in it. Declaring exports with no
                        // services in the JAR also fails.
                        if (containedServices != null && containedServices.size() > 0) {
                            SubstringExtractor se =
                                new SubstringExtractor(exportedServices, ',');
                            while (!se.isEndOfTheString()) {
                                String serv = se.getNextSubstring();
                                if (!containedServices.containsKey(serv)) {
                                    failed = true;
                                    break;
                                }
                            }
                            String[] providers = info.getServiceProviderClasses();
                            for (String provider : providers) {
                                if (!classExistsInJar(provider)) {
                                    failed = true;
                                    missingService = provider;
                                    break;
                                }
                            }
                        } else {
                            failed = true;
                        }
                        // missingService is set only when a provider class is absent; an
                        // undeclared service name reports null.
                        if (failed) {
                            postInstallMsgBackToProvider("920 Service Configuration Error");

                            throw new InvalidJadException(
                                          InstallerErrorCodes.INVALID_SERVICE_EXPORT,
                                          missingService);
                        }
                    }
                }
            }

            if (managerFactory.getAPISettings().getUsedComponents().enableMEEPSecurity) {
                // With MEEP security an install with no authorized client is refused.
                if (newClients == null || newClients.length == 0) {
                    throw new InvalidJadException(InstallerErrorCodes.AUTHORIZATION_FAILURE);
                }

                String allClients;
                if (!info.isLIBlet()) {
                    // A MIDlet suite is bound to the first client only, which the intersections in
                    // getClients already narrowed.
                    allClients = newClients[0];

                    if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
                        Logging.report(Logging.INFORMATION, LogChannels.LC_SECURITY,
                                "Application assigned to the client \"" + allClients + "\"");
                    }
                } else {
                    // A LIBlet keeps all its clients joined by commas, for example {"a","b"} gives
                    // "a,b", the form intersectClients later parses.
                    StringBuilder allClientsBuilder = new StringBuilder(newClients[0]);
                    for (int j = 1; j < newClients.length; j++) {
                        allClientsBuilder.append(',').append(newClients[j]);
                    }
                    allClients = allClientsBuilder.toString();

                    if (Logging.REPORT_LEVEL <= Logging.INFORMATION) {
                        Logging.report(Logging.INFORMATION, LogChannels.LC_SECURITY,
                                "LIBlet assigned to clients \"" + allClients + "\"");
                    }
                }

                info.setClient(allClients);
                // Only the exact client string "untrusted" marks the install as untrusted.
                info.isTrusted(!"untrusted".equals(allClients));
            }

            state.nextStep++;
        } catch (Exception e) {
            // Temporary files are deleted before rethrowing. Checked exceptions keep their type,
            // IOException becomes a file I/O AMSIOException, and other checked exceptions are
            // wrapped in RuntimeException.
            resourceProvisioning.deleteTemporaryFiles();
            if (e instanceof AMSIOException) {
                throw (AMSIOException)e;
            } else if (e instanceof InvalidJadException) {
                throw (InvalidJadException)e;
            } else if (e instanceof IOException) {
                throw AMSIOException.newFileIOException(null, e);
            } else if (e instanceof MIDletSuiteLockedException) {
                throw (MIDletSuiteLockedException)e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException("Exception in installStep7(): " + e.getMessage());
            }
        }
    }

    /**
     * Unless the profile exempts the install, every attribute present in both the JAD and the
     * manifest must have identical values. Attributes present on one side only are ignored.
     */
    private void checkAttributesMatch(boolean isLIBlet, String client)
        throws InvalidJadException, AMSIOException {
        boolean checkAttributes = true;

        if (!isLIBlet) {
            String profile = state.getProperty("MicroEdition-Profile");
            if ("IMP-1.0".equals(profile)) {
                // For IMP 1.0 MIDlets the attributes must not match
                checkAttributes = false;
            } else if ("IMP-NG".equals(profile)) {
                // For IMP-NG MIDlets from untrusted MIDlet suites
                // the attributes must not match
                checkAttributes = false;
                if (managerFactory.getAPISettings().getUsedComponents().enableMEEPSecurity) {
                    // The client is read only when MEEP security is on, in which case step 7 has
                    // set it; the comparison ignores case.
                    checkAttributes = !"untrusted".equals(client.toLowerCase());
                }
            }
        }

        if (checkAttributes) {
            for (String key : state.getPropertiesNames()) {
                // some attributes might not exist in both vectors
                String jadValue = state.jadProps == null ?
                        null : state.jadProps.getProperty(key);
                String jarValue = state.jarProps == null ?
                        null : state.jarProps.getProperty(key);

                // ignore attributes which only exists in jar file
                if (jadValue != null && jarValue != null) {
                    if (!jadValue.equals(jarValue)) {
                        throw new InvalidJadException(
                            InstallerErrorCodes.ATTRIBUTE_MISMATCH, key);
                    }
                }
            }
        }
    }


    /**
     * True only for a non-empty string of digits; null and "" both give false, so a bare prefix
     * such as "MIDlet-" never passes a numeric rule.
     */
    private static boolean checkIfAllDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int j = 0; j < s.length(); j++) {
            if (!Character.isDigit(s.charAt(j))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Remove attributes from the attribute list that are not allowed by
     * the MIDlet-X or LIBlet-X convention.
     *
     * @param isLIBlet install as LIBlet or MIDlet
     * @param jadProps attribute list to remove attributes from
     */
    private void removeInvalidAttributes(boolean isLIBlet, JadProperties jadProps) {
        // Edits jadProps in place in two passes; keys with neither the MIDlet/LIBlet prefixes nor
        // MicroEdition- are never removed.
        if (jadProps == null) {
            return;
        }

        // Keys accepted by exact name.
        String[] allowedAttr = {
            "MIDlet-Name",
            "MIDlet-Version",
            "MIDlet-Vendor",
            "LIBlet-Name",
            "LIBlet-Version",
            "LIBlet-Vendor",
            "MicroEdition-Profile",
            "MicroEdition-Configuration",
            "MIDlet-Description",
            "MIDlet-Info-URL",
            "MIDlet-Data-Size",
            "MIDlet-Permissions",
            "MIDlet-Permissions-Opt",
            "MIDlet-Install-Notify",
            "MIDlet-Delete-Notify",
            "MIDlet-Update-URL",
            "MIDlet-Required-IP-Version",
            "LIBlet-Description",
            "LIBlet-Install-Notify",
            "LIBlet-Delete-Notify",
            "LIBlet-Permissions",
            "LIBlet-Permissions-Opt",
            "MIDlet-Profile-Request",

            "MIDlet-Jar-URL",
            "MIDlet-Jar-Size",
            "LIBlet-Jar-URL",
            "LIBlet-Jar-Size",
            "LIBlet-Services",

            "MIDlet-Jar-RSA-SHA1",
            "MIDlet-Jar-RSA-SHA256"
        };

        // Prefixes that must be followed by digits only; for example "MIDlet-3" and
        // "MIDlet-Push-2" pass, while "MIDlet-Push-x" does not.
        String[] allowedStartAttr = {
            "MIDlet-",
            "MIDlet-Dependency-",
            "LIBlet-Dependency-",

            "MIDlet-Permission-",
            "MIDlet-Permission-Opt-",
            "LIBlet-Permission-",
            "LIBlet-Permission-Opt-",

            "MIDlet-Push-",
            "MIDlet-Event-Launch-",
            "MIDlet-Dependency-JAD-URL-",
            "LIBlet-Dependency-JAD-URL-",

            "MIDlet-Jar-RSA-SHA1-", "LIBlet-Jar-RSA-SHA1-",
            "MIDlet-Jar-RSA-SHA256-", "LIBlet-Jar-RSA-SHA256-"
        };

        // Accepted in the form prefix + digits + "-" + digits, for example
        // "MIDlet-Certificate-1-2".
        String[] allowedCertAttr = {
            "MIDlet-Certificate-",
            "LIBlet-Certificate-"
        };

        // Localized name and description keys are kept by prefix alone.
        String[] allowedStartLocAttr = {
            "MIDlet-Name-",
            "MIDlet-Description-",
            "LIBlet-Description-"
        };

        // suffixes allowed after MIDlet-<N>
        String[] preNumericAllowedAttr = {
            "-Category",
            "-Type"
        };

      String[] keys;

      // first remove all attributes with the other then the given prefix
        keys = jadProps.getKeys();
        // First pass: a LIBlet drops every MIDlet- key and a MIDlet drops every LIBlet- key.
        String drop = isLIBlet ? "MIDlet-" : "LIBlet-";
        for (String key : keys) {
            if (key.startsWith(drop)) {
                jadProps.removeProperty(key);
            }
        }

        // Keys are read again so the second pass does not see entries removed by the first.
        keys = jadProps.getKeys();
        drop = isLIBlet ?  "LIBlet-" : "MIDlet-";
      drop_loop:
        for (String key : keys) {
            // Second pass: only keys with the own-kind prefix or the MicroEdition- prefix are
            // checked; for example, "X-Custom" is kept untouched.
            if (!key.startsWith(drop) && !key.startsWith("MicroEdition-")) {
                continue;
            }

            for (String attribute : allowedAttr) {
                if (attribute.equals(key)) {
                    continue drop_loop;
                }
            }

            for (String startAttr : allowedStartAttr) {
                if (key.startsWith(startAttr)) {
                    // Make sure the rest of the key is a number.
                    if (checkIfAllDigits(key.substring(startAttr.length()))) {
                        // MIDlet-<N> matches
                        continue drop_loop;
                    }
                }
            }

            for (String certPrefix : allowedCertAttr) {
                if (key.startsWith(certPrefix)) {
                        int dash = key.indexOf('-', certPrefix.length());
                        if (dash!= -1) {
                            // Make sure the part between the dashes is
                            // a number.
                            String first = key.substring(certPrefix.length(), dash);
                            String second = key.substring(dash + 1);

                            if (checkIfAllDigits(first) &&
                                    checkIfAllDigits(second)) {
                                continue drop_loop;
                            }
                        }
                }
            }

            for (String startAttr : allowedStartLocAttr) {
                if (key.startsWith(startAttr)) {
                    // TBD: verify format
                    continue drop_loop;
                }
            }

            // Handle the MIDlet-<N>-Category and MIDlet-<N>-Type attributes
            if (!isLIBlet && key.startsWith("MIDlet-")) {
                for (String attr : preNumericAllowedAttr) {
                    int loc = key.indexOf(attr);
                    if (loc != -1) {
                        String tmp = key.substring("MIDlet-".length(), loc);
                        if (checkIfAllDigits(tmp)) {
                            continue drop_loop;
                        }
                    }
                }
            }            // Handle the keyword rule.
            // Any MIDlet-<digits>-<suffix> key is kept, such as "MIDlet-2-Category"; for that key
            // the dash after index 7 is at 8 and "2" is all digits.
            if (!isLIBlet && key.startsWith("MIDlet-")) {
                int prefix_len = "MIDlet-".length();
                int dash = key.indexOf('-', prefix_len);
                if (dash != -1) {
                    // Make sure the part between the dashes is
                    // a number.
                    String first = key.substring(prefix_len, dash);

                    if (checkIfAllDigits(first)) {
                        continue drop_loop;
                    }
                }
            }
            // Anything not accepted by a rule above is removed, such as "MIDlet-Foo" or
            // "MicroEdition-Foo".
            jadProps.removeProperty(key);
        }
    }

    /**
     * Intersects two client lists.
     *
     * @param clients an initial list of clients
     * @param constraintClients a client list to intersect with
     * @return an array containing the intersection result
     */
    private static String[] intersectClients(String[] clients,
                                             String constraintClients)
    {
        // Keeps the clients, in their original order, that appear in the comma-separated
        // constraint list. For example, {"a","b"} with "b,c" gives {"b"}. Empty clients, or a null
        // or empty constraint string, give an empty array.
        List result = new ArrayList();
        if (clients.length != 0 && constraintClients != null &&
                !constraintClients.isEmpty())
        {
            List constraints = new ArrayList();
            int clientListLength = constraintClients.length();
            for (int i = 0; i < clientListLength; ) {
                int j = constraintClients.indexOf(',', i);
                if (j == -1) {
                    j = clientListLength;
                }
                String client = constraintClients.substring(i, j);
                // Seeing "root" anywhere in the constraint list returns the input array itself, so
                // {"a","b"} with "c,root" stays {"a","b"}.
                if ("root".equals(client)) {
                    // the root client imposes no restriction
                    return clients;
                }
                constraints.add(client);
                i = j + 1;
            }
            for (String client : clients) {
                if (constraints.contains(client)) {
                    result.add(client);
                }
            }
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Returns the list of clients that have permissions to operate with this
     * MIDlet suite or LIBlet.
     *
     * @return client list
     *
     * @throws InvalidJadException if an error occurs during client assignment
     * @throws IOException if unrecoverable I/O exception occurs
     */
    private String[] getClients() throws InvalidJadException, IOException {
        // Empty when MEEP security is off. Otherwise the authentication provider's clients, from
        // the state and the JAR content, are narrowed for MIDlet suites by any forced client and
        // then by each resolved LIBlet's clients.
        String[] clients = new String[0];
        if (managerFactory.getAPISettings().getUsedComponents().enableMEEPSecurity) {
            try {
                AuthenticationProviderInterface authenticationProvider = managerFactory.getAuthenticationProvider();
                // The JAR stream is closed by try-with-resources even when authentication throws.
                try (InputStream jarIn = managerFactory.getFileManager().openRead(info.getJarFilename())) {
                    clients = authenticationProvider.authenticateApplication(state, jarIn);
                    // An empty authentication result throws IllegalStateException. It is not an
                    // InvalidJadException, so no status is posted here, and step 7 rethrows it
                    // unchanged.
                    if (clients == null || clients.length == 0) {
                        throw new IllegalStateException();
                    }
                }
    
                if (!info.isLIBlet()) {
                    if (state.client != null) {
                        // A client forced by install must be among the authenticated ones,
                        // otherwise authorization fails.
                        clients = intersectClients(clients, state.client);
                        if (clients.length == 0) {
                            if (Logging.REPORT_LEVEL <= Logging.CRITICAL) {
                                Logging.report(Logging.CRITICAL, LogChannels.LC_SECURITY,
                                        "Installation into different client is not allowed");
                            }
                            throw new InvalidJadException(InstallerErrorCodes.AUTHORIZATION_FAILURE);
                        }
                    }
    
                    if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents
                            && chain != null) {
                        DependencyOnLIBlet[] deps = chain.getDependencies(null);
                        if (deps != null) {
                            DynamicComponentStorageInterface dynamicComponentStorage =
                                    managerFactory.getDynamicComponentStorage();
                            for (DependencyOnLIBlet dep : deps) {
                                if (dep.wasResolved()) {
                                    String clientsString = dynamicComponentStorage.getComponentClient(dep.getComponentId());
                                    if (clientsString == null) {
                                        continue;
                                    }
                                    // A LIBlet without a client string does not narrow the set; an
                                    // empty result fails authorization.
                                    clients = intersectClients(clients, clientsString);
                                    if (clients.length == 0) {
                                        if (Logging.REPORT_LEVEL <= Logging.CRITICAL) {
                                            Logging.report(Logging.CRITICAL,
                                                    LogChannels.LC_SECURITY, 
                                                    "Dependency chain produced empty client intersection");
                                        }
                                        throw new InvalidJadException(InstallerErrorCodes.AUTHORIZATION_FAILURE);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (InvalidJadException ije) {
                boolean postTheSame = false;
    
              // Certificate and authentication problems post 909; signature and authorization
              // problems post 910; any other reason posts 907 below.
              switch (ije.getReason()) {
                case InstallerErrorCodes.CORRUPT_PROVIDER_CERT:
                case InstallerErrorCodes.UNKNOWN_CA:
                case InstallerErrorCodes.INVALID_PROVIDER_CERT:
                case InstallerErrorCodes.UNSUPPORTED_CERT:
                case InstallerErrorCodes.EXPIRED_PROVIDER_CERT:
                case InstallerErrorCodes.EXPIRED_CA_KEY:
                case InstallerErrorCodes.CA_DISABLED:
                case InstallerErrorCodes.REVOKED_CERT:
                case InstallerErrorCodes.UNKNOWN_CERT_STATUS:
                case InstallerErrorCodes.NOT_YET_VALID_PROVIDER_CERT:
                case InstallerErrorCodes.NOT_YET_VALID_CA_KEY:
                case InstallerErrorCodes.APPLICATION_BLACKLISTED:
                case InstallerErrorCodes.CLIENT_BLACKLISTED:
                case InstallerErrorCodes.AUTHENTICATION_FAILURE:
                    postInstallMsgBackToProvider("909 Application authentication failure");
                    postTheSame = true;
                    break;
    
                case InstallerErrorCodes.CORRUPT_SIGNATURE:
                case InstallerErrorCodes.INVALID_SIGNATURE:
                case InstallerErrorCodes.AUTHORIZATION_FAILURE:
                    postInstallMsgBackToProvider("910 Application authorization failure");
                    postTheSame = true;
                    break;
                }
    
                if (!postTheSame) {
                    postInstallMsgBackToProvider("907 Invalid JAR");
                }
    
                throw ije;
            }
        }

        return clients;
    }

    /**
     * Step 8 requires an update under MEEP security to keep its previous client. It then, for JAD
     * installs, compares attributes present in both the JAD and the manifest.
     */
    private void installStep8()
        throws AMSIOException, InvalidJadException {

        String newClient = info.getClient();

        if (managerFactory.getAPISettings().getUsedComponents().enableMEEPSecurity && state.isPreviousVersion) {
            // Objects.equals also accepts both clients being null.
            if (!Objects.equals(state.previousClient, newClient)) {
                postInstallMsgBackToProvider("910 Application authorization failure");
                throw new InvalidJadException(InstallerErrorCodes.AUTHORIZATION_FAILURE);
            }
        }

        if (state.isJADPresent()) {
            // check if the attributes match
            // with those in the downloaded jad
            try {
                checkAttributesMatch(info.isLIBlet(), newClient);

            } catch (InvalidJadException ije) {
                boolean postTheSame = false;

              // Only an attribute mismatch posts 905; other validation failures post 907.
              switch (ije.getReason()) {
                case InstallerErrorCodes.ATTRIBUTE_MISMATCH:
                    postInstallMsgBackToProvider(
                        "905 Attribute Mismatch");
                    postTheSame = true;
                    break;
                }
    
                if (!postTheSame) {
                    postInstallMsgBackToProvider("907 Invalid JAR");
                }

                throw ije;
            }
        }

        state.nextStep++;
    }


    /**
     * Step 9 runs the domain check for JAR-only updates, using the JAR URL because there is no JAD
     * URL.
     */
    private void installStep9() {
        state.nextStep++;

        // if there was no JAD, then
        // remember if this is the first instance of the suite
        if (info.getJadUrl() == null && state.isPreviousVersion) {
            // domains boundaries are checked for midlets only
            checkForDifferentDomains(info.getJarUrl());
        }
    }


    /**
     * Step 10 stores everything collected through the suite registrator, including the dependency
     * visitor.
     */
    private void installStep10()
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException {
        managerFactory.getSuiteRegistrator().storeSuite(
            new InstallData(state, info, dependencies), state.listener);
        // Jumping past stepToStop ends the loop; with the default limit of 12, nextStep becomes
        // 13, which exceeds INSTALL_STEP_COUNT and triggers the FINISHED update.
        state.nextStep = stepToStop + 1;
    }

    /**
     * Runs only when step 6 recorded imported services. It asks services storage to bind them for
     * the given clients, passing only required services as mandatory, and saves providers for
     * MIDlets. It fails with 915 when any service stays unresolved, and returns the clients the
     * binding reports.
     */
    private String[] performServiceBinding(Hashtable names, String[] newClients) throws InvalidJadException {
        if (info.getImportedServiceNames() != null) {
            Vector servicesDep = dependencies.getServicesDep();
            // only required dependencies should be passed to ServicesStorage, all optional
            // dependencies will be ignored
            Vector requiredServices = new Vector(servicesDep.size());
            // Optional services are left out of the request; this array is not filled or passed
            // on.
            String[] optionalServices = new String[servicesDep.size()];
            for (int i = 0; i < servicesDep.size(); i++) {
                if (((DependencyOnService)servicesDep.elementAt(i)).isRequired()) {
                    requiredServices.add(((DependencyOnService)servicesDep.elementAt(i)).getServiceName());
                }
            }
            ServicesStorageInterface.ServicesResoultion res = managerFactory.getServicesStorage()
                    .performServiceBinding(info.getImportedServiceNames(),
                                                 newClients,
                                                 info.getContainedServiceNames(),
                                                 info.getID(),
                                                 info.getComponentIds(), 
                                                 (String[])requiredServices.toArray(new String[requiredServices.size()]),
                                                 names);
            newClients = res.clientNames;

            // save the results of the binding
            if (!info.isLIBlet()) {
                // Provider IDs are stored only for MIDlet suites and only when the binding found
                // any.
                if (res.serviceProviders != null && res.serviceProviders.length > 0) {
                    info.setServiceProvidersCnt(res.serviceProviders.length);
                    info.setServiceProvidersIds(res.serviceProviders);
                }
            }

            String[] missingServices = res.unresolvedServices;
            if (missingServices != null && missingServices.length > 0) {
                // Unresolved names are joined with ", ", so ["a","b"] is reported as "a, b".
                StringBuffer buf = new StringBuffer();
                buf.append(missingServices[0]);
                int length = missingServices.length;
                for (int i = 1; i < length; i++) {
                    buf.append(", ");
                    buf.append(missingServices[i]);
                }

                postInstallMsgBackToProvider("915 One or more missing dependency");
                throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING, buf.toString());
            }

        }
        return newClients;
    }


    /**
     * Verifies that the MIDlet class name is given and that the class
     * exists in the JAR.
     *
     * @param midlet name of the MIDlet to verify
     *
     * @exception InvalidJadException if the MIDlet is not valid
     */
    public void verifyMIDlet(String midlet) throws InvalidJadException {
        // An empty or missing class name is a descriptor value error; a class absent from the JAR
        // marks the JAR as corrupt.
        if (midlet == null || midlet.length() == 0) {
            throw new InvalidJadException(
                InstallerErrorCodes.INVALID_VALUE, "MIDlet class name");
        }
        if (!classExistsInJar(midlet)) {
            throw new InvalidJadException(
                InstallerErrorCodes.CORRUPT_JAR, midlet);
        }
    }

    /**
     * Turns a class name into its JAR entry, for example "com.x.Main" becomes "com/x/Main.class".
     * A read error and a missing entry both give false.
     */
    private boolean classExistsInJar(String midlet) {
        // verify that midlet is the fully qualified name
        String rName = midlet.replace('.', '/') + ".class";
        byte[] bytes = null;
        try {
            bytes = managerFactory.getJarReader().readJarEntry(info.getJarFilename(), rName);
        } catch (IOException e) {
            return false;
        }

        if (bytes == null) {
            return false;
        }

        return true;
    }

    /**
     * Checks that the standard attributes are in the JAD file.
     *
     * @exception AMSIOException if IO error occurs
     * @exception InvalidJadException if required attribute is missing
     */
    protected void checkJadAttributes()
            throws AMSIOException, InvalidJadException {

        // Reads name, vendor and version from the JAD into info using the MIDlet or LIBlet
        // attribute names. An empty value counts as missing.
        String attributeName = SuitePropertiesUtils.getNamePropName(info.isLIBlet());
        info.setSuiteName(state.jadProps.getProperty(attributeName));

        if (info.getSuiteName() == null ||
                info.getSuiteName().length() == 0) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");

            throw new InvalidJadException(
                    InstallerErrorCodes.MISSING_SUITE_NAME, attributeName);
        }

        attributeName = SuitePropertiesUtils.getVendorPropName(info.isLIBlet());
        info.setSuiteVendor(state.jadProps.getProperty(attributeName));

        if (info.getSuiteVendor() == null ||
                info.getSuiteVendor().length() == 0) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");

            throw new InvalidJadException(
                    InstallerErrorCodes.MISSING_VENDOR, attributeName);
        }

        attributeName = SuitePropertiesUtils.getVersionPropName(info.isLIBlet());
        info.setSuiteVersion(state.jadProps.getProperty(attributeName));
        try{
            checkVersionFormat(info.getSuiteVersion());
        } catch(InvalidJadException ije) {
            // For LIBlets an invalid or missing version is thrown without posting 906.
            if (!info.isLIBlet()) {
                postInstallMsgBackToProvider("906 Invalid Descriptor");
            }

            throw ije;
        }

        // This attribute is checked for LIBlets too; a LIBlet's JAD has already lost MIDlet- keys,
        // so the lookup finds nothing there.
        checkIPVersion(state.jadProps.getProperty("MIDlet-Required-IP-Version"));
    }

    /**
     * The value must be exactly "ipv4", "ipv6" or "any", or absent, and case matters, so "IPv4" is
     * rejected. The install is accepted when either side is ANY or the versions are equal;
     * otherwise it fails.
     */
    private void checkIPVersion(String ipVersion)
        throws AMSIOException, InvalidJadException {
        final short IPV4 = 2;
        final short IPV6 = 23;
        final short ANY  = 0;
        short requiredVersion = ANY,
              supportedVersion = 0;;
        try {
            // The platform's supported IP version; failing to read it aborts as a network I/O
            // error.
            supportedVersion = managerFactory.getAPISettings().getSupportedIpVersion();
        } catch(IOException ioe) {
            throw AMSIOException.newNetworkIOException(null, ioe);
        }

        if (ipVersion != null) {
            if (ipVersion.equals("ipv4")) {
                requiredVersion = IPV4;
            } else if (ipVersion.equals("ipv6")) {
                requiredVersion = IPV6;
            } else if (ipVersion.equals("any")) {
                requiredVersion = ANY;
            } else {
                postInstallMsgBackToProvider("906 Invalid Descriptor");
                throw new InvalidJadException(InstallerErrorCodes.ATTRIBUTE_MISMATCH,
                    "Possible values for MIDlet-Required-IP-Version" +
                    " are ipv4, ipv6, any only");
            }
        }
        if (supportedVersion == 0 ||
            requiredVersion == 0 ||
            requiredVersion == supportedVersion) {
            // nothing to check, proceeding
            return;
        } else {
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            throw new InvalidJadException(InstallerErrorCodes.ATTRIBUTE_MISMATCH,
                "Required ip version is not supported");
        }
    }


    /**
     * Checks that the standard attributes are in the JAR manifest file.
     *
     * @param mp manifest properties
     * @exception InvalidJadException if required attribute is missing
     */
    protected void checkJarAttributes(ManifestProperties mp)
            throws InvalidJadException {

        // Same checks as checkJadAttributes, but on the manifest and posting 907; used only when
        // no JAD exists.
        boolean isLIBlet = info.isLIBlet();

        String attributeName = SuitePropertiesUtils.getNamePropName(isLIBlet);
        info.setSuiteName(mp.getProperty(attributeName));
        if (info.getSuiteName() == null ||
                info.getSuiteName().length() == 0) {
            postInstallMsgBackToProvider("907 Invalid JAR");
            throw new InvalidJadException(
                InstallerErrorCodes.MISSING_SUITE_NAME, attributeName);
        }

        attributeName = SuitePropertiesUtils.getVendorPropName(isLIBlet);
        info.setSuiteVendor(mp.getProperty(attributeName));
        if (info.getSuiteVendor() == null ||
                info.getSuiteVendor().length() == 0) {
            postInstallMsgBackToProvider("907 Invalid JAR");
            throw new InvalidJadException(
                InstallerErrorCodes.MISSING_VENDOR, attributeName);
        }

        attributeName = SuitePropertiesUtils.getVersionPropName(isLIBlet);
        info.setSuiteVersion(mp.getProperty(attributeName));

        try {
            checkVersionFormat(info.getSuiteVersion());
        } catch (InvalidJadException ije) {
            postInstallMsgBackToProvider("907 Invalid JAR");
            throw ije;
        }
    }


    /**
     * Assigns a new ID to the MIDlet suite or LIBlet.
     */
    protected void assignNewId() {
        // LIBlets get a component ID and MIDlet suites a suite ID; without dynamic components it
        // is always a suite ID. An IOException aborts the install.
        try {
            // With dynamic components a LIBlet gets a component ID and a MIDlet suite gets a suite
            // ID; without them every install gets a suite ID.
            if (managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
                if (info.isLIBlet()) {
                    info.setID(managerFactory.getDynamicComponentStorage().createComponentId());
                } else {
                    info.setID(managerFactory.getMIDletSuiteStorage().createSuiteID());
                }
            }

            if (!managerFactory.getAPISettings().getUsedComponents().enableDynamicComponents) {
                info.setID(managerFactory.getMIDletSuiteStorage().createSuiteID());
            }
        } catch (IOException ioe) {
            // The wrapped RuntimeException reaches performInstall, which reports it as
            // OTHER_ERROR.
            throw new RuntimeException("Cannot allocate ID: " + ioe, ioe);
        }
    }

    /**
     * Check that install URL is under the same domain as the
     * previous MIDlet install. Only the hostname/domain is compared.
     * On mismatch the state exception is set.
     *
     * @param url url of the MIDlet being installed next ("upgrade")
     */
    protected void checkForDifferentDomains(String url) {
        // Skipped when info.authPath() is not null or when no previous URL is known.
        if (info.authPath() != null || previousUrl == null) {
            // nothing to compare with
            return;
        }

        HttpUrl oldHttpUrl = new HttpUrl(previousUrl);
        HttpUrl newHttpUrl = new HttpUrl(url);

        // Fails when only one URL has a domain, or when the new domain does not start with the old
        // one ignoring case. For example, old "shop.example" accepts new "SHOP.example.org" but
        // rejects "store.example".
        if ((newHttpUrl.domain != null && oldHttpUrl.domain == null) ||
                (newHttpUrl.domain == null && oldHttpUrl.domain != null) ||
                (newHttpUrl.domain != null && oldHttpUrl.domain != null &&
                 !newHttpUrl.domain.regionMatches(true, 0,
                                                  oldHttpUrl.domain, 0,
                                                  oldHttpUrl.domain.length()))) {
            state.exception = new InvalidJadException(
                InstallerErrorCodes.JAD_MOVED, previousUrl);
        }
    }

    /**
     * Check the version of a previous MIDlet of the same vendor and name with
     * the same storage root as the current MIDlet.
     *
     * @exception InvalidJadException if the version check failed
     */
    protected void checkPreviousVersion()
            throws InvalidJadException, MIDletSuiteLockedException {
        // The code below is not required for LiBlet installations
        if (info.isLIBlet()) {
            // Lets check if such Liblet is already yet installed.
            if (!info.isDependency() &&
                    managerFactory.getDynamicComponentStorage().findComponentId(
                                                               info.getSuiteVendor(),
                                                               info.getSuiteName(),
                                                               new String[]{info.getSuiteVersion()}) != 0) {
                // Installing a LIBlet that storage already holds, found by a nonzero ID for
                // vendor, name and exact version, is refused unless it is a dependency install.
                postInstallMsgBackToProvider("913 Update is not supported or failed");
                state.exception = new InvalidJadException(InstallerErrorCodes.ALREADY_INSTALLED);
            }

            return;
        }
        // For a MIDlet suite, checks the installed suite with the same vendor and name: the update
        // lock, the version format, the reused ID and client, and the version comparison.
        try {
            MIDletSuiteData data = managerFactory.getMIDletSuiteStorage()
                .getMIDletData(info.getSuiteVendor(), info.getSuiteName());

            if (data == null) {
                // not a previous version
                return;
            }

            // An update-locked suite aborts the install unless install was called with
            // ignoreUpdateLock.
            if (!state.ignoreUpdateLock &&
                    (data.deniedActions & SuitePropertiesUtils.SUITE_DENIED_ACTION_UPDATE) != 0) {
                throw new MIDletSuiteLockedForUpdateException();
            }

            checkVersionFormat(info.getSuiteVersion());

            // From here on the install is an update. It reuses the old ID, so step 6 assigns no
            // new one, and it remembers the old client and URL for steps 8, 2 and 9.
            state.isPreviousVersion = true;
            state.previousClient = data.client;
            info.setID(data.id);
            previousUrl = data.downloadUrl;

            // Without this flag any installed version stops the run, even an older one. The newer,
            // older and equal cases differ only in the reason reported.
            if (state.ignorePreviousVersion) {
                return;
            }

            int comparison = Version.compare(info.getSuiteVersion(), data.version);
            if (comparison < 0) {
                // new version is older than the installed one
                state.exception =
                    new InvalidJadException(InstallerErrorCodes.OLD_VERSION, data.version);

            } else if (comparison != 0) {
                // new version is newer than the installed one
                state.exception =
                    new InvalidJadException(InstallerErrorCodes.NEW_VERSION, data.version);

            } else {
                // same version is already installed
                state.exception =
                    new InvalidJadException(InstallerErrorCodes.ALREADY_INSTALLED, data.version);
            }

        } catch (MIDletSuiteCorruptedException se) {
            // A corrupted installed suite is reported to the listener, and the install goes on as
            // if no previous version existed.
            if (state.listener != null) {
                state.listener.updateStatus(9, state);
            }
        } catch (InvalidJadException e) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            throw e;
        } catch (MIDletSuiteLockedException mle) {
            throw mle;
        }
    }


    /**
     * Checks that the version is present and specific.
     *
     * @param version version to check
     *
     * @exception InvalidJadException if the version check failed
     */
    protected void checkVersionFormat(String version)
            throws InvalidJadException {

        // A missing or empty version gives MISSING_VERSION. A string Version cannot parse, or one
        // that is not specific, gives INVALID_VERSION with the value.
        if (version == null || version.length() == 0) {
            throw new InvalidJadException(InstallerErrorCodes.MISSING_VERSION);
        }

        // Note: that the validation of the version string depends on the
        // implementation of the Version class.
        try {
           if (!Version.createFromString(version).isSpecific()) {
              throw new IllegalArgumentException();
           }
        } catch (IllegalArgumentException iae) {
            throw new
		InvalidJadException(InstallerErrorCodes.INVALID_VERSION,
                                    version);
        }
    }


    /**
     * Posts the client's callback URL notification that the MIDlet
     * was installed/removed and what its suite ID is.
     *
     * @param otaInstallMessage OMA_INSTALL_STATUS code
     */
    protected void postInstallMsgBackToProvider(String otaInstallMessage) {
        // The last posted message is kept in state, and the post uses the proxy credentials held
        // in state.
        state.otaInstallMessage = otaInstallMessage;
        managerFactory.getOTANotificationProvider().postInstallMsgBackToProvider(state, info, state.otaInstallMessage, state.proxyUsername, state.proxyPassword);
    }

    /**
     * Stops the installation process.
     * All subsequent calls to stopInstalling() are ignored.
     *
     * @return true if the process was stopped, false otherwise
     */
    public boolean stopInstalling() {
        // Returns false when there is no state yet or when ignoreCancel is set. Otherwise it sets
        // the stop flag and interrupts any download in progress; performInstall then aborts at its
        // next step boundary.
        if (state == null) {
            // too early to stop this install
            return false;
        }

        synchronized (state) {
            if (state.ignoreCancel) {
                // too late to stop this install
                return false;
            }

            // The flag is set under the lock step 5 uses, so a stop is either seen by step 5 or
            // refused.
            state.stopInstallation = true;
            resourceProvisioning.stopDownloading();
        }

        return true;
    }

    /**
     * Returns a value indicating, whether this installation was stopped.
     *
     * @return true, if this installation was stopped, false otherwise
     */
    public boolean wasStopped() {
        // True once a stop request was accepted, or once performInstall aborted because a step
        // left an exception.
        return state != null && state.stopInstallation;
    }


    public boolean isFxSuite() {
        return state.isFxSuite;
    }


    public boolean isHostDownload() {
        return hostDownload;
    }


    /**
     * Rejects a descriptor that names both a MIDlet and a LIBlet, that names the other kind only,
     * or that declares the other kind's first dependency. Each case posts 906.
     */
    void checkForNotAllowedAttr(InstallInfo info, InstallerState state)
        throws InvalidJadException {
        String libletName =
            state.getProperty("LIBlet-Name");
        String midletName =
            state.getProperty("MIDlet-Name");

        if (midletName != null && libletName != null) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING,
                                          "MIDlet-Name and LIBlet-Name");
        }
        String modeToCheck = SuitePropertiesUtils.getNamePropName(!info.isLIBlet());
        String modeToCheckdep = SuitePropertiesUtils.getDependencyPropName(!info.isLIBlet());
        String propValue = state.getProperty(modeToCheck);
        if (propValue != null) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING, modeToCheck);
        }
        // String concatenation appends "1", so only the first dependency attribute of the other
        // kind is tested.
        modeToCheckdep += 1;
        propValue = state.getProperty(modeToCheckdep);
        if (propValue != null) {
            postInstallMsgBackToProvider("906 Invalid Descriptor");
            throw new InvalidJadException(InstallerErrorCodes.INVALID_PACKAGING, modeToCheckdep);
        }
    }

    /**
     * Rejects, as a corrupt JAR, a manifest key starting with its own kind's JAR URL, JAR size or
     * dependency JAD URL name. For example, "MIDlet-Dependency-JAD-URL-2" in a MIDlet manifest
     * fails.
     */
    void checkForJarNotAllowedAttr(InstallInfo info, ManifestProperties mp)
        throws InvalidJadException {

        String[] notAllowedAttr;
        if (!info.isLIBlet()) {
            String[] midletNotAllowedAttr = new String[] {
                "MIDlet-Jar-URL",
                "MIDlet-Jar-Size",
                "MIDlet-Dependency-JAD-URL-"
            };
            notAllowedAttr = midletNotAllowedAttr;
        } else {
            String[] libletNotAllowedAttr = new String[] {
                "LIBlet-Jar-URL",
                "LIBlet-Jar-Size",
                "LIBlet-Dependency-JAD-URL-"
            };
            notAllowedAttr = libletNotAllowedAttr;
        }

        int mpSize = mp.size();
        for (String s : notAllowedAttr) {
            for (int j = 0; j < mpSize; j++) {
                // Prefix matching means that any key beginning with a forbidden name, such as
                // "MIDlet-Jar-Size-Extra", is also rejected.
                if (mp.getKeyAt(j).startsWith(s)) {
                    throw new InvalidJadException(
                            InstallerErrorCodes.CORRUPT_JAR,
                            s);
                }
            }
        }
    }

    /**
     * The separator given at construction; (char)0 when the local file.separator is in use.
     */
    public char getHostSeparatorChar() {
        return hostSeparatorChar;
    }
}
