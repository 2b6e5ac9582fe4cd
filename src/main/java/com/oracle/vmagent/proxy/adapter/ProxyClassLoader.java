/*
 * Loads classes child-first from the given JAR URLs while forcing a fixed list of class names to
 * come from the parent loader, so those types are one shared Class on both sides. Anything the
 * JARs cannot supply falls back to the normal parent delegation.
 */
package com.oracle.vmagent.proxy.adapter;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ProxyClassLoader extends ClassLoader {

    private final List<String> inheritedClasses;
    private final ChildClassLoader childClassLoader;
    private final Logger LOG = Logger.getLogger(ProxyClassLoader.class);

    ProxyClassLoader(URL[] urls, String... inheritedClasses) {
        super(ProxyClassLoader.class.getClassLoader());
        this.childClassLoader = new ChildClassLoader(urls);
        this.inheritedClasses = Arrays.asList(inheritedClasses);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return childClassLoader.findClass(name);
        } catch (ClassNotFoundException e) {
            return super.loadClass(name, resolve);
        }
    }

    private class ChildClassLoader extends URLClassLoader {

        public ChildClassLoader(URL[] urls) {
            // A null parent means only the bootstrap loader is consulted before the URLs, never
            // the application loader.
            super(urls, null);
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            if (inheritedClasses.contains(name)) {
                return ProxyClassLoader.this.getParent().loadClass(name);
            } else {
                // Returning an already defined class avoids defining the same name twice, which
                // would throw LinkageError.
                final Class<?> cls = super.findLoadedClass(name);
                return cls != null ? cls : super.findClass(name);
            }
        }
    }
}
