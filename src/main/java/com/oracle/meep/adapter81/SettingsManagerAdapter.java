/*
 * Exposes a settings object of unknown static type through the SettingsManager interface by
 * calling same-named public methods on it through reflection. Each call looks the method up again
 * on the handle's runtime class by name and exact parameter types, invokes it, and casts the
 * result back; nothing is cached or checked ahead of time. Any failure is printed and rethrown as
 * an unchecked RuntimeException, including a failed lookup, a failed access, a bad cast or an
 * exception thrown by the target. getPropertiesDump goes further, reading four named fields
 * directly off the returned dump object and building a PropertiesDump from them.
 */
package com.oracle.meep.adapter81;

import com.oracle.configuration.PropertiesDump;
import com.oracle.configuration.Property;
import com.oracle.configuration.PropertyType;
import com.oracle.configuration.SettingsManager;

import java.lang.reflect.Field;
import java.util.List;

public class SettingsManagerAdapter implements SettingsManager {
    /**
     * Reflection target for every method below; fixed at construction and never replaced.
     */
    private final Object handle;
    /**
     * Class loader of the handle's class, captured once; in this class it is only handed out by
     * getHandleClassLoader.
     */
    private final ClassLoader loader;

    /**
     * A null handle throws NullPointerException from handle.getClass() before either field is set.
     */
    public SettingsManagerAdapter(Object handle) {
        this.handle = handle;
        this.loader = handle.getClass().getClassLoader();
    }

    public Object getHandle() {
        return handle;
    }

    public ClassLoader getHandleClassLoader() {
        return loader;
    }

    public String getStringProperty(String key) {
        try {
            // getMethod needs a public method declared with exactly one String parameter, and a
            // result of another type throws ClassCastException; both failures land in the catch
            // below.
            return (String) handle.getClass().getMethod("getStringProperty", String.class)
                .invoke(handle, key);
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping keeps the interface signatures free of checked exceptions; when the target
            // method itself throws, the cause is an InvocationTargetException that holds the
            // original.
            throw new RuntimeException(e);
        }
    }

    public void setStringProperty(String key, String value) {
        try {
            handle.getClass().getMethod("setStringProperty", String.class, String.class)
                .invoke(handle, key, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public Integer getIntProperty(String key) {
        try {
            return (Integer) handle.getClass().getMethod("getIntProperty", String.class)
                .invoke(handle, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setIntProperty(String key, int value) {
        try {
            // The lookup names Integer.class, so the handle's class must declare
            // setIntProperty(String, Integer); a method taking a primitive int would not match,
            // and lookup would fail with NoSuchMethodException. The int argument is autoboxed for
            // invoke.
            handle.getClass().getMethod("setIntProperty", String.class, Integer.class)
                .invoke(handle, key, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public Boolean getBoolProperty(String key) {
        try {
            return (Boolean) handle.getClass().getMethod("getBoolProperty", String.class)
                .invoke(handle, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setBoolProperty(String key, boolean value) {
        try {
            // As with setIntProperty, the target must take Boolean rather than boolean for this
            // lookup to succeed.
            handle.getClass().getMethod("setBoolProperty", String.class, Boolean.class)
                .invoke(handle, key, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public PropertyType getPropertyType(String key) {
        try {
            return (PropertyType) handle.getClass().getMethod("getPropertyType", String.class)
                .invoke(handle, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public boolean isPropertyReadonly(String key) {
        try {
            // The Boolean result is unboxed for the primitive return type, so a null result throws
            // NullPointerException inside the try and is rethrown wrapped.
            return (Boolean) handle.getClass().getMethod("isPropertyReadonly", String.class)
                .invoke(handle, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public PropertiesDump getPropertiesDump() {
        try {
            Object dumpHandle = handle.getClass().getMethod("getPropertiesDump")
                .invoke(handle);
            // The dump's runtime class is inspected because its fields are read by name below
            // rather than through any declared type.
            Class dumpClass = dumpHandle.getClass();

            // getDeclaredField finds only fields declared on that exact class, not inherited ones,
            // so all four arrays must be declared there; setAccessible allows private fields to be
            // read.
            Field propertyArrayField = dumpClass.getDeclaredField("propertyArray");
            propertyArrayField.setAccessible(true);
            String[] propertyArray = (String[]) propertyArrayField.get(dumpHandle);

            Field typeArrayField = dumpClass.getDeclaredField("typeArray");
            typeArrayField.setAccessible(true);
            PropertyType[] typeArray = (PropertyType[]) typeArrayField.get(dumpHandle);

            Field valueArrayField = dumpClass.getDeclaredField("valueArray");
            valueArrayField.setAccessible(true);
            Object[] valueArray = (Object[]) valueArrayField.get(dumpHandle);

            Field readonlyArrayField = dumpClass.getDeclaredField("readonlyArray");
            readonlyArrayField.setAccessible(true);
            boolean[] readonlyArray = (boolean[]) readonlyArrayField.get(dumpHandle);

            return new PropertiesDump(
                propertyArray,
                typeArray,
                valueArray,
                valueArray,
                readonlyArray
            );
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void saveProperties() {
        try {
            handle.getClass().getMethod("saveProperties").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public List getIniPropertiesList() {
        try {
            // The raw List is returned exactly as the handle gives it, with no element conversion.
            return (List) handle.getClass().getMethod("getIniPropertiesList")
                .invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setProperty(String key, String value) {
        try {
            handle.getClass().getMethod("setProperty", String.class, String.class)
                .invoke(handle, key, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Property getProperty(String key) {
        try {
            // Whatever the handle returns, including null, is wrapped in a PropertyAdapter without
            // a check.
            Object propertyHandle = handle.getClass().getMethod("getProperty", String.class)
                .invoke(handle, key);
            return new PropertyAdapter(propertyHandle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
