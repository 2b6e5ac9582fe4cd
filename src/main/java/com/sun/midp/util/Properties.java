package com.sun.midp.util;

import java.util.ArrayList;

/**
 * Properties kept in insertion order, with case-sensitive keys.
 */
public class Properties {
    /** Property keys, in insertion order */
    private final ArrayList<String> keys = new ArrayList<String>();
    /** Property values, parallel to keys */
    private final ArrayList<String> values = new ArrayList<String>();

    /**
     * Sets a property; a new key is added at the end, an existing key keeps its place.
     *
     * @param key property name
     * @param value property value
     * @return the previous value, or null if the key was not set
     */
    public synchronized String setProperty(String key, String value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
            return null;
        }
        return values.set(i, value);
    }

    /**
     * Gets a property.
     *
     * @param key property name
     * @return the value, or null if the key is not set
     */
    public synchronized String getProperty(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    /**
     * Removes a property.
     *
     * @param key property name
     * @return the removed value, or null if the key was not set
     */
    public synchronized String removeProperty(String key) {
        int i = keys.indexOf(key);
        if (i < 0) {
            return null;
        }
        keys.remove(i);
        return values.remove(i);
    }

    /**
     * Gets a snapshot of the keys.
     *
     * @return the keys in insertion order
     */
    public synchronized String[] getKeys() {
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Gets the number of properties.
     *
     * @return number of properties
     */
    public synchronized int size() {
        return keys.size();
    }

    /**
     * Gets the key at an index.
     *
     * @param index index in insertion order
     * @return the key
     */
    public synchronized String getKeyAt(int index) {
        return keys.get(index);
    }
}
