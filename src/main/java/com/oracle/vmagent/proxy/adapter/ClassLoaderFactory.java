/*
 * Hands out one class loader per proxy version and caches it in a map, so repeated requests for
 * the same version get the same loader. Version 2 reuses the loader of this class. Version 1
 * builds a ProxyClassLoader over proxies/proxy_8.1.jar beside the running JAR, sharing the class
 * names that its ProxyContext lists. Other versions and any exception along the way end in
 * UnsupportedOperationException. The single factory is created lazily inside a class-level lock.
 */
package com.oracle.vmagent.proxy.adapter;

import com.oracle.vmagent.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ClassLoaderFactory {

    private static ClassLoaderFactory instance;

    private ClassLoaderFactory() {
    }

    /**
     * Keyed by version; an entry is written only after a loader was built, so a version that
     * failed is tried again on the next call.
     */
    private Map<Integer, ClassLoader> loaders = new HashMap<>(2);

    public static synchronized ClassLoaderFactory getInstance() {
        if (instance == null) {
            instance = new ClassLoaderFactory();
        }
        return instance;
    }

    public ClassLoader getClassLoader(int version) {
        try {
            final ClassLoader loaderInCache = loaders.get(version);
            if (loaderInCache != null) {
                return loaderInCache;
            }

            ClassLoader classLoader = null;
            if (version == 2) {
                Logger.debug("LOAD 8.2");
                //same loader as main
                classLoader = ClassLoaderFactory.class.getClassLoader();
            } else {
                //search for proxies in the same directory
                final URL url = ClassLoaderFactory.class.getProtectionDomain().getCodeSource().getLocation();
                final String proxyFolder = url.toURI().getPath();
                if (!proxyFolder.endsWith(".jar")) {
                    Logger.error("Proxy started not from JAR, previous proxy versions might be unavailable");
                }
                //remove JAR file name and add proxies folder
                String proxyFolderPath = "file:" + proxyFolder.substring(0, proxyFolder.lastIndexOf('/')) + "/proxies/";

                if (version == 1) {
                    Logger.debug("LOAD 8.1");

                    URL[] urls = {new URL(proxyFolderPath + "proxy_8.1.jar")};
                    File jar = new File(proxyFolder.substring(0, proxyFolder.lastIndexOf('/')), "proxies/proxy_8.1.jar");
                    // Checked before the loader is built, so a missing JAR fails here rather than
                    // at the first class lookup.
                    if (!jar.isFile()) {
                        throw new FileNotFoundException("The proxy for 8.1 devices is missing: " + jar);
                    }
                    ProxyContext proxyContext = ProxyContextFactory.getProxyContext(version);
                    classLoader = new ProxyClassLoader(urls, proxyContext.commonClasses());
                }
            }

            if (classLoader == null) {
                throw new UnsupportedOperationException();
            }
            loaders.put(version, classLoader);
            return classLoader;
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
