/*
 * Forwards each SuiteManager call to a handle object by reflection, looking up the same-named
 * public method on the handle's runtime class and casting its result back. Parameter types from
 * the swm package are resolved through the handle's own class loader, so the lookup matches the
 * classes that handle was built against. A same-named class from another loader is a different
 * Class and would not match. Primitive parameters are looked up as their wrapper types, so the
 * handle must declare Boolean and Integer parameters. Every failure is printed and rethrown as a
 * RuntimeException.
 */
package com.oracle.meep.adapter81;

import com.oracle.swm.Suite;
import com.oracle.swm.SuiteInstaller;
import com.oracle.swm.SuiteListener;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteStateFlag;
import com.oracle.swm.SuiteType;

import java.util.Iterator;
import java.util.List;

public class SuiteManagerAdapter implements SuiteManager {
    private final Object handle;
    private final ClassLoader loader;

    public SuiteManagerAdapter(Object handle) {
        this.handle = handle;
        // Class.getClassLoader returns null for classes from the bootstrap loader; in that case
        // each method here that calls loader.loadClass throws NullPointerException, which is
        // rethrown wrapped.
        this.loader = handle.getClass().getClassLoader();
    }

    public Object getHandle() {
        return handle;
    }

    public ClassLoader getHandleClassLoader() {
        return loader;
    }

    @Override
    public SuiteInstaller getSuiteInstaller(String url, boolean force, SuiteStateFlag stateFlag, boolean waitForDownload) {
        try {
            // The handle has two getSuiteInstaller overloads, and this parameter-type list picks
            // the URL form: String, Boolean, the handle-side SuiteStateFlag, Boolean.
            return (SuiteInstaller) handle.getClass().getMethod("getSuiteInstaller", String.class, Boolean.class, loader.loadClass("com.oracle.swm.SuiteStateFlag"), Boolean.class)
                .invoke(handle, url, force, stateFlag, waitForDownload);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public SuiteInstaller getSuiteInstaller(byte[] data, int offset, int length, boolean isCompressed, SuiteStateFlag stateFlag) {
        try {
            // A leading byte[] selects the in-memory form; offset and length are boxed to Integer
            // to match the looked-up signature.
            return (SuiteInstaller) handle.getClass().getMethod("getSuiteInstaller", byte[].class, Integer.class, Integer.class, Boolean.class, loader.loadClass("com.oracle.swm.SuiteStateFlag"))
                .invoke(handle, data, offset, length, isCompressed, stateFlag);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Suite getSuite(String suiteName, String vendor) {
        try {
            return (Suite) handle.getClass().getMethod("getSuite", String.class, String.class)
                .invoke(handle, suiteName, vendor);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public List getSuites(SuiteType type) {
        try {
            // If SuiteType cannot be found in the handle's loader, the ClassNotFoundException is
            // caught below like any other failure.
            return (List) handle.getClass().getMethod("getSuites", loader.loadClass("com.oracle.swm.SuiteType"))
                .invoke(handle, type);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterator getDependencies(Suite suite) {
        try {
            return (Iterator) handle.getClass().getMethod("getDependencies", loader.loadClass("com.oracle.swm.Suite"))
                .invoke(handle, suite);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addSuiteListener(SuiteListener listener) {
        try {
            handle.getClass().getMethod("addSuiteListener", loader.loadClass("com.oracle.swm.SuiteListener"))
                .invoke(handle, listener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeSuiteListener(SuiteListener listener) {
        try {
            handle.getClass().getMethod("removeSuiteListener", loader.loadClass("com.oracle.swm.SuiteListener"))
                .invoke(handle, listener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeSuite(Suite suite, boolean force) {
        try {
            // Suite is loaded by name on every call rather than cached; the boolean force is boxed
            // to match Boolean.class.
            handle.getClass().getMethod("removeSuite", loader.loadClass("com.oracle.swm.Suite"), Boolean.class)
                .invoke(handle, suite, force);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
