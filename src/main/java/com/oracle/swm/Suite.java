package com.oracle.swm;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * A Java Suite.
 */
@SuppressWarnings("serial")
public class Suite implements Serializable {
    /** unique ID of the suite . */
    public int suiteId;

    /** type of the Suite. */
    public String type;

    /** hash value of the Suite. */
    public int hash;

    /** vendor of the Suite. */
    public String vendor;

    /** name of the Suite. */
    public String name;

    /** version of the Suite. */
    public String version;

    /** URL where Suite can be downloaded.*/
    public String url;

    /** status of Suite's trustworthiness check. */
    public boolean trusted;

    /**
     * URL where Suite's JAR can be downloaded.
     */
    public String jarUrl;

    /** URL where Suite was downloaded. */
    public String downloadLocation;

    /** a list with names of the properties of the Suite. */
    public String[] propKeys;

    /** a list with values of the properties of the Suite. */
    public String[] propValues;

    /**
     * Returns the name, or null for a system suite; callers that compare names must allow for
     * null.
     */
    public String getName() throws SuiteNotFoundException {
        if (isSystemSuite()) {
            return null;
        }
        return name;
    }

    /**
     * Two suites are equal when vendor and name match; id, version, hash and url are ignored.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Exact class match keeps equality symmetric if Suite is subclassed.
        if (object == null || object.getClass() != getClass()) {
            return false;
        }

        Suite other = (Suite) object;

        // For a system suite both getters return null, so two null values compare as equal.
        return Objects.equals(other.getVendor(), getVendor()) &&
               Objects.equals(other.getName(), getName());
    }

    public int hashCode() {
        // Must stay consistent with equals: only name and vendor feed the hash.
        return (Objects.hashCode(getName()) << 4) + Objects.hashCode(getVendor()) ;
    }

    /**
     * Returns the vendor name of the Suite.
     * @return vendor name of the Suite
     * @exception SuiteNotFoundException vendor name unavailable.
     */
    public String getVendor() throws SuiteNotFoundException {
        if (isSystemSuite()) {
            return null;
        }
        return vendor;
    }

    public String getVersion() throws SuiteNotFoundException {
        if (isSystemSuite()) {
            return null;
        }
        return version;
    }

    /**
     * Returns the url field, or null for a system suite.
     */
    public String getDownloadUrl() throws SuiteNotFoundException {
        if (isSystemSuite()) {
            return null;
        }
        return url;
    }

    /**
     * Unlike the other getters this one has no system-suite check, so jarUrl is returned for every
     * type.
     */
    public String getJarUrl() throws SuiteNotFoundException {
        return jarUrl;
    }

    /**
     * Returns where the suite was downloaded to, or null for a system suite.
     */
    public String getDownloadLocation() {
        if (isSystemSuite()) {
            return null;
        }
        return downloadLocation;
    }

    /**
     * Returns an <code>Iterator</code> over the names of the
     * Suite's attributes.
     *
     * @return an <code>Iterator</code> of <code>String</code> objects,
     * or <code>null</code> for a system suite
     * @exception SuiteNotFoundException if Suite is not in the repository
     */
    public Iterator<String> getAttributes() throws SuiteNotFoundException {
        if (isSystemSuite()) {
            return null;
        }
        // Throws NullPointerException if propKeys was never set; getAttributeValue guards against
        // this case, this method does not.
        return Arrays.asList(propKeys).iterator();
    }

    /**
     * Returns value of the attribute.
     *
     * @param	attribute name of requested attribute
     *
     * @return	value of the attribute, or null
     *          if it does not exist
     * @exception SuiteNotFoundException if Suite is not in the repository
     */
    public String getAttributeValue(String attribute)
        throws SuiteNotFoundException {

        if (isSystemSuite()) {
            return null;
        }

        // A null name or unset key or value arrays give null instead of an exception.
        if (attribute == null ||
            propKeys == null ||
            propValues == null) {
            return null;
        }
        // Keys and values are parallel arrays: propValues[i] belongs to propKeys[i], so propValues
        // must be at least as long as propKeys.
        for (int i = 0; i < propKeys.length; i++) {
            if (attribute.equals(propKeys[i])) {
                return propValues[i];
            }
        }
        return null;
    }

    /**
     * Returns the MIDlet Suite Type.
     *
     * @return type of the MIDlet Suite
     * 
     * @exception SuiteNotFoundException if Suite is not in the repository
     */
    public SuiteType getSuiteType() throws SuiteNotFoundException {
        // A null or unknown type string maps to INVALID rather than throwing.
        SuiteType suiteType = SuiteType.INVALID;
        try {
            suiteType = SuiteType.valueOf(type);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }
        return suiteType;
    }

    /**
     * Returns state of the suite.
     * 
     * @param state identifier of suite state parameter
     * 
     * @return always false
     * @throws SuiteNotFoundException if Suite is not in the repository
     */
    public boolean isSuiteState(SuiteStateFlag state)
        throws SuiteNotFoundException {

        // Both branches return false, so the result never depends on the flag.
        if (isSystemSuite()) {
            return false;
        }

        return false;
    }

    /**
     * Sets suite state; does nothing.
     * 
     * @param state state identifier
     * @param value state value
     * 
     * @throws SuiteNotFoundException if Suite is not in the repository
     */
    public void setSuiteState(SuiteStateFlag state, boolean value)
        throws SuiteNotFoundException {

    }

    /**
     * Returns an Iterator of the names of MIDlets in Suite.
     *
     * @return class names of the MIDlets
     * @throws SuiteNotFoundException if Suite is not in the repository
     */
    public Iterator<String> getMIDlets() throws SuiteNotFoundException {
        
        if (isSystemSuite()) {
            return null;
        }
        
        // Collects MIDlet-1, MIDlet-2, ... in order and stops at the first missing number, so a
        // gap hides later entries.
        Vector<String> classNames = new Vector<String>();

        for (int i = 1;; i++) {
            String midlet = getAttributeValue("MIDlet-" + i);

            if (midlet == null) {
                break;
            }

            // The class name is the text after the last comma, e.g. "Game, /icon.png, com.x.Main"
            // gives "com.x.Main".
            int pos = midlet.lastIndexOf(',');
            
            // Entries with no comma, or a comma as the last character, are skipped without
            // stopping the loop.
            if (pos != -1 && pos + 1 < midlet.length()) {
                String className = midlet.substring(pos + 1).trim();

                if (className.length() > 0) {
                    classNames.addElement(className);
                }
            }
        }

        return classNames.iterator();
    }

    /**
     * Reports if this Suite is trusted.
     *
     * @return true if trusted
     */
    public boolean isTrusted() {
        // System suites count as trusted whatever the trusted field says.
        return isSystemSuite() || trusted;
    }

        /**
         * The type string must equal the enum constant name exactly, so "system" in lower case is
         * not a system suite.
         */
        private boolean isSystemSuite() {
            return SuiteType.SYSTEM.name().equals(type);
    }

    /**
     * Returns a string representation of this Suite object.
     *
     * @return string representing this Suite
     */
    public String toString() {
        String suiteObjStr = "Suite: id=" + suiteId + ", " +
            "vendor=" + vendor + ", name=" + name + ", type=" + type + ", trusted=" + trusted;

        // Shows the hash when it is nonzero, otherwise the url.
        if (hash != 0) {
            suiteObjStr += ", hash=" + hash;
        } else {
            suiteObjStr += ", url=" + url;
        }
        return suiteObjStr;
    }
}
