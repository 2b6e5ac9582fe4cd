package com.sun.midp.midletsuite;

import com.oracle.configuration.APISettingsInterface;
import com.oracle.meep.security.AuthenticationProviderInterface;
import com.sun.midp.installer.OTANotificationProviderInterface;
import com.sun.midp.installer.SuiteRegistratorInterface;
import com.sun.midp.io.j2me.storage.FileInterface;
import com.sun.midp.jarutil.JarReaderInterface;

/**
 * Manager interface that is used to provide access point to the certain managers 
 * (factories) that are responsible to create given component interfaces. The 
 * component interfaces(MIDletSuiteStorage, AuthenticationMode etc.) are 
 * responsible to provide methods to access services (suite storage etc.) in
 * any of the supported ways (local, shared etc.).
 */
public interface ManagerFactoryInterface {

    /**
     * Returns a file manager that will be responsible to provide access to
     * storage files.
     * 
     * @return FileInterface 
     */
    FileInterface getFileManager();

    /**
     * Returns a suite storage manager that will be responsible to provide 
     * access to all MIDlets that are deployed on the device.
     * 
     * @return MIDletSuiteStorageInterface 
     */
    MIDletSuiteStorageInterface getMIDletSuiteStorage();

    /**
     * Returns a suite registrator interface that is responsible to provide 
     * additional access to storage that will add some control on top of 
     * access provide by MIDletSuiteStorageInterface.
     * 
     * @return SuiteRegistratorInterface 
     */
    SuiteRegistratorInterface getSuiteRegistrator();

    /**
     * Returns API settings interface that is used to check if some of the
     * API are 'blocked' for reasons outside the standard permission dialog
     * behaviour.
     * 
     * @return APISettingsInterface 
     */
    APISettingsInterface getAPISettings();

    /**
     * Returns a dynamic components storage manager that will be responsible to provide 
     * access to all storage related to information of dynamic components that are stored on the device
     * 
     * @return DynamicComponentStorageInterface
     */
    DynamicComponentStorageInterface getDynamicComponentStorage();
    
    /**
     * Returns a services storage manager that will be responsible to provide 
     * access to all storage related to information of services that are stored on the device
     * 
     * @return ServicesStorageInterface
     */
    ServicesStorageInterface getServicesStorage();

    /**
     * Returns an authentication provider that will be responsible to handle
     *  the authentication process.
     * 
     * @return AuthenticationProviderInterface
     */
    AuthenticationProviderInterface getAuthenticationProvider();
    
    /**
     * Returns a notification provider that will be responsible to show to
     *  the user notification to allow or not allow the download of a MIDlet.
     * 
     * @return OTANotificationProviderInterface
     */
    OTANotificationProviderInterface getOTANotificationProvider();
    
    /**
     * Returns a JAR reader provider that will be responsible to read 
     *  the JAR archive.
     * 
     * @return JarReaderInterface
     */
    JarReaderInterface getJarReader();
}
