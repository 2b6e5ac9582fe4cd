/*
 * Holds the full names of core proxy classes and two reflection helpers: one writes a private
 * static field, the other loads named classes through a given loader and calls their static
 * initialize method.
 */
package com.oracle.vmagent.proxy.adapter;

import com.oracle.vmagent.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtil {
    public static final String CLASS_PROXY = "com.oracle.vmagent.proxy.Proxy";
    public static final String CLASS_PROXY_STARTER = "com.oracle.vmagent.proxy.ProxyStarter";
    public static final String CLASS_PROXY_STATUS_LISTENER = "com.oracle.vmagent.proxy.ProxyStatusListener";
    public static final String CLASS_PROXY_IMPL = "com.oracle.vmagent.proxy.ProxyImpl";
    public static final String CLASS_OPTIONS = "com.oracle.vmagent.proxy.Options";
    public static final String CLASS_PROXY_CONNECTOR = "com.oracle.vmagent.proxy.ProxyConnector";

    private ReflectionUtil() {
    }

    public static void setPrivateStaticField(final Class<?> clazz, String fieldName,
                                             Object value) throws NoSuchFieldException, IllegalAccessException {
        // setAccessible opens private fields, but a static final field still rejects the write
        // with IllegalAccessException; a value of the wrong type throws IllegalArgumentException.
        final Field proxyStatusListeners = clazz.getDeclaredField(fieldName);
        proxyStatusListeners.setAccessible(true);
        proxyStatusListeners.set(null, value);
    }

    public static void initializeSubsystems(ClassLoader classLoader, final String[] fullClassNames) {
        // Classes are initialized in array order, and a missing class or initialize method is only
        // logged, so the remaining classes still run; an exception thrown by initialize itself
        // arrives as InvocationTargetException and is logged the same way.
        for (String className : fullClassNames) {
            try {
                Logger.debug("Proxy starter init class: " + className);
                final Class<?> suiteManagerClass = classLoader.loadClass(className);
                final Method initMethod = suiteManagerClass.getDeclaredMethod("initialize");
                initMethod.invoke(null);
            } catch (ClassNotFoundException e) {
                Logger.error("Cannot find class to initialize " + className);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
                Logger.error("Method initialize() is not found or invalid in " + className);
            }
        }
    }
}
