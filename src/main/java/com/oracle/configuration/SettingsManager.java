package com.oracle.configuration;

import java.io.IOException;
import java.util.List;

/**
 * Both host and device sides expose properties under this one contract. Getters read the current
 * value, and the set methods change values that saveProperties later writes to storage.
 */
public interface SettingsManager {
    /**
     * Get the list of all properties
     *
     * @return List of properties or an empty List if no properties exists
     * @throws IOException if there is property reading problem
     */
    List<String> getIniPropertiesList() throws IOException;


    /**
     * Get the value of the named string property
     * @param name the name of the string property
     * @return the value of the property
     * 
     * @throws IllegalArgumentException if the property can not be found or
     *         corresponding value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * @throws IOException if there is property reading problem
     * @throws NullPointerException if name is null
     */
    String getStringProperty(String name) 
        throws IllegalArgumentException, IOException;

    /**
     * Set the value of the named string property
     * 
     * Case-sensitive for the name, compare-ignore-case for the value
     * 
     * Property name and value substitute ":" character at first position
     * via ${*SystemProperty_name*} if property starts with ":" the substring
     * between the opening ":" and the first closing "}".
     * Valid symbols for the system property names are a..z, A..Z,0..9, _ and .
     * 
     * @param name the name of the property
     * @param value the new value of the property
     * @throws IllegalArgumentException if the property can not be found or
     *         its value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * @throws NullPointerException if name or value is null
     * @throws IOException if there is property writing problem
     */
    void setStringProperty(String name, String value) 
        throws IllegalArgumentException, IOException;

    /**
     * Get the value of the named boolean property
     * @param name the name of the string property
     * @return the value of the property or null if property does not exist
     * 
     * @throws IllegalArgumentException if the property can not be found or
     *         corresponding value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * @throws NullPointerException if name is null
     * @throws IOException if there is property reading problem
     */
    Boolean getBoolProperty(String name) 
        throws IllegalArgumentException, IOException;

    /**
     * Set the value of the named boolean property
     * 
     * Case-sensitive for the name, compare-ignore-case for the value
     * 
     * Property name and value substitute ":" character at first position
     * via ${*SystemProperty_name*} if property starts with ":" the substring
     * between the opening ":" and the first closing "}".
     * Valid symbols for the system property names are a..z, A..Z,0..9, _ and .
     * 
     * @param name the name of the property
     * @param value the new value of the property
     * @throws IllegalArgumentException if the property can not be found or
     *         its value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * 
     * @throws NullPointerException if name is null
     * @throws IOException if there is property writing problem
     */
    void setBoolProperty(String name, boolean value) 
        throws IllegalArgumentException, IOException;

    /**
     * Get the value of the named integer property
     * @param name the name of the int property
     * @return the value of the property or null if property does not exist
     * 
     * @throws IllegalArgumentException if the property can not be found or
     *         its value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * 
     * @throws NullPointerException if name is null
     * @throws IOException if there is property reading problem
     */
    Integer getIntProperty(String name) 
        throws IllegalArgumentException, IOException;

    /**
     * Set the value of the named integer property
     * 
     * Case-sensitive for the name, compare-ignore-case for the value
     * 
     * Property name and value substitute ":" character at first position
     * via ${*SystemProperty_name*} if property starts with ":" the substring
     * between the opening ":" and the first closing "}".
     * Valid symbols for the system property names are a..z, A..Z,0..9, _ and .
     * 
     * @param name the name of the property
     * @param value the new value of the property
     * @throws IllegalArgumentException if the property can not be found or
     *         its value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode) 
     * @throws NullPointerException if name is null
     * @throws IOException if there is property writing problem
     */
    void setIntProperty(String name, int value) 
        throws IllegalArgumentException, IOException;

    /**
     * Finds property type
     * @param name of this property
     * @return type of this property or UNDEFINED_PROPERTY if
     * this name does not exist in the list of all properties
     * 
     * @throws IllegalArgumentException if the property can not be found
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * @throws NullPointerException if the property name is null
     * @throws IOException if there is property reading problem
     */
    PropertyType getPropertyType(String name) 
        throws IllegalArgumentException, IOException;

    /**
     * Check if this property is read-only or not
     * @param name of this property
     * @return true if this property is read-only
     * and false otherwise (including the case when property is not found)
     * 
     * @throws IllegalArgumentException if the property can not be found
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * @throws NullPointerException if the property name is null
     * @throws IOException if there is property reading problem
     */
    boolean isPropertyReadonly(String name)
        throws IllegalArgumentException, IOException;

    /**
     * Get a dump of all properties
     * 
     * @throws IOException if there is property reading problem
     */
    PropertiesDump getPropertiesDump() throws IOException;

    /**
     * Stores new property values into the storage
     * @throws IOException if there is property writing problem
     */
    void saveProperties() throws IOException;


    /**
     * Get full information about speciffic property
     *
     * @param name of the property
     *
     * @return Property object contains all information about the property
     *
     * @throws IllegalArgumentException if the property can not be found
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     */
    Property getProperty(String name)
            throws IllegalArgumentException, IOException;

    /**
     * Sets new value to the property and stores it
     * Case-sensitive for the name, compare-ignore-case for the value
     * 
     * Property name and value substitute ":" character at first position
     * via ${*SystemProperty_name*} if property starts with ":" the substring
     * between the opening ":" and the first closing "}".
     * Valid symbols for the system property names are a..z, A..Z,0..9, _ and .
     * 
     * @param name of the property
     * @param value new value for this preferences item
     * 
     * @throws IllegalArgumentException if the property can not be found or
     *         its value is incorrect
     *         (this could occur in single-isolate mode for any ME API property
     *          or for iniProperties and immutable properties in multi-isolate mode)
     * @throws NullPointerException if name or value is null
     * @throws IOException if there is property writing problem
     */
    void setProperty(String name, String value) 
        throws IllegalArgumentException, IOException;
}
