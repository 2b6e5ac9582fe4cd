/*
 * Builds the proxy that matches the device VM version: a ProxyImpl for JMEE_8_2, or for JMEE_8_1 a
 * proxy class loaded through a version-specific class loader and wrapped in a ProxyAdapter. For
 * 8.1 the steps run in a fixed order: the loaded ProxyStarter's static state and subsystems are
 * set up, a status listener is hooked in, and then the proxy is constructed by reflection. Each
 * loaded proxy object is mapped to its adapter, so findProxy and status callbacks can turn it back
 * into the adapter. Any other version throws UnsupportedOperationException.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.adapter.ClassLoaderFactory;
import com.oracle.vmagent.proxy.adapter.ProxyAdapter;
import com.oracle.vmagent.proxy.adapter.ProxyContextFactory;
import com.oracle.vmagent.proxy.adapter.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyFactory {
    private static ProxyFactory instance;

    private ProxyFactory() {
    }

    /**
     * Keyed by the reflectively built core object. Entries are added for each 8.1 proxy and never
     * removed.
     */
    private Map<Object, Proxy> proxyAdapters = new HashMap<Object, Proxy>();

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static ProxyFactory getInstance() {
        if (instance == null) {
            instance = new ProxyFactory();
        }
        return instance;
    }

    public Proxy findProxy(Object core) {
        return proxyAdapters.get(core);
    }

    public ProxyInternal createProxy(int vmVerion, Options options,
                                     ProxyConnector connector) {

        if (ProxyConnector.JMEE_8_2 == vmVerion) {
            return new ProxyImpl(options, connector);
        }

        if (ProxyConnector.JMEE_8_1 == vmVerion) {
            try {
                initializeProxySubsystems(vmVerion, options);
                setProxyStarterListener(vmVerion);

                // Runs after the starter's setup and its listener hook-up. A status event fired
                // while the core is still being constructed finds no map entry, so it is forwarded
                // with a null proxy.
                Object core = newProxy(vmVerion, options, connector);
                ProxyAdapter adapter = new ProxyAdapter(vmVerion, core);
                proxyAdapters.put(core, adapter);
                return adapter;
            } catch (Exception e) {
                e.printStackTrace();
                // Every checked or reflective failure on the 8.1 path reaches the caller as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }

        throw new UnsupportedOperationException();
    }

    private static void initializeProxySubsystems(int vmVerion, Options options)
        throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        ClassLoader classLoader = ClassLoaderFactory.getInstance().getClassLoader(vmVerion);
        Class starterClass = classLoader.loadClass("com.oracle.vmagent.proxy.ProxyStarter");

        // Both fields are written on the class loaded through the version's loader, before its
        // subsystems are initialized.
        ReflectionUtil.setPrivateStaticField(starterClass, "options", options);
        ReflectionUtil.setPrivateStaticField(starterClass, "isInit", true);

        ReflectionUtil.initializeSubsystems(classLoader, ProxyContextFactory.getProxyContext(vmVerion).initializedModules());
    }

    private void setProxyStarterListener(int vmVerion) {
        ClassLoader classLoader = ClassLoaderFactory.getInstance().getClassLoader(vmVerion);

        try {
            Class starterClass = classLoader.loadClass("com.oracle.vmagent.proxy.ProxyStarter");
            Class listenerClass = classLoader.loadClass("com.oracle.vmagent.proxy.ProxyStatusListener");
            // Implements the loaded listener interface at run time. Every call is treated as a
            // status change with arguments (core, Integer status, info string).
            Object starterListener = java.lang.reflect.Proxy.newProxyInstance(classLoader, new Class[]{listenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    assert "proxyStatusChanged".equals(method.getName());

                    int status = (Integer) args[1];
                    // Status 1 is not forwarded
                    if (status == ProxyStatusListener.PROXY_CREATED) {
                        return null;
                    }

                    // The core in args[0] is swapped for its adapter, so status listeners here see
                    // the adapter rather than the loaded object.
                    ProxyStarter.notifyProxyStatus(proxyAdapters.get(args[0]), status, (String) args[2]);
                    return null;
                }
            });

            Method addProxyListener = starterClass.getMethod("addProxyListener", listenerClass);
            // The target is null because the method is static.
            addProxyListener.invoke(null, starterListener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private Object newProxy(int vmVerion, Options options, ProxyConnector connector)
        throws IllegalAccessException, InvocationTargetException, InstantiationException,
        NoSuchMethodException, ClassNotFoundException {
        ClassLoader classLoader = ClassLoaderFactory.getInstance().getClassLoader(vmVerion);
        Class proxyClass = classLoader.loadClass("com.oracle.vmagent.proxy.Proxy");
        Class optionsClass = classLoader.loadClass("com.oracle.vmagent.proxy.Options");
        Class proxyConnectorClass = classLoader.loadClass("com.oracle.vmagent.proxy.ProxyConnector");
        // The declared constructor is used and made accessible, so a non-public constructor can
        // still be called.
        Constructor c = proxyClass.getDeclaredConstructor(optionsClass, proxyConnectorClass);
        c.setAccessible(true);

        return c.newInstance(options, connector);
    }
}
