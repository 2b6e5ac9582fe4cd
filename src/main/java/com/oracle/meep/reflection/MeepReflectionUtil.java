/*
 * Loads a factory class and a proxy class through the given class loader, then reflectively calls
 * the factory's public static get method with the host object and returns the provider it yields.
 */
package com.oracle.meep.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is intended to simplify interaction with meep code from proxy code
 * using reflection.
 */
public class MeepReflectionUtil {
    public static final String CLASS_MANAGER_PROVIDER = "com.oracle.swm.ManagerProvider";
    public static final String CLASS_MANAGER_PROVIDER_FACTORY = "com.oracle.swm.ManagerProviderFactory";
    public static final String CLASS_MANAGER_FACTORY = "com.oracle.midp.swm.ManagerFactory";
    public static final String CLASS_MANAGER_FACTORY_OLD = "com.oracle.swm.ManagerFactory";
    public static final String CLASS_CLI = "com.oracle.midp.cli.CLI";

    public static Object getManagerProvider(ClassLoader loader,
        Object host) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Class factoryClass = loader.loadClass(CLASS_MANAGER_FACTORY_OLD);
        Class proxyClass = loader.loadClass("com.oracle.vmagent.proxy.Proxy");
        // Matches only a public method whose single parameter is exactly the proxy class from this
        // loader.
        Method m = factoryClass.getMethod("get", proxyClass);
        // A null receiver works because get is static; exceptions thrown inside it arrive wrapped
        // in InvocationTargetException.
        return m.invoke(null, host);
    }
}
