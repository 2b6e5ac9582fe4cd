/*
 * Holds the parsed fields of one dependency attribute and maps the type code and required flag
 * back to the exact tokens the parser accepts. The fields are private with no setters, so an
 * instance keeps its values once constructed. Vendor and version are null for service
 * dependencies.
 */
package com.sun.midp.installer.dependency;

import com.sun.midp.installer.Version;

public class DependencyInfo {

    /**
     * These values must stay equal to Dependency.TYPE_*: the parser stores Dependency codes, while
     * getTypeString switches on these ones.
     */
    static final int TYPE_LIBLET = 0;
    static final int TYPE_SERVICE = 3;
    static final int TYPE_STANDARD = 1;
    static final int TYPE_PROPRIETARY = 2;

    /**
     * The exact, case-sensitive tokens that parseTypeSubstring compares against, and the text that
     * getTypeString produces.
     */
    static final String TYPE_LIBLET_STR = "liblet";
    static final String TYPE_STANDARD_STR = "standard";
    static final String TYPE_PROPRIETARY_STR = "proprietary";
    static final String TYPE_SERVICE_STR = "service";

    static final String LEVEL_REQUIRED_STR = "required";
    static final String LEVEL_OPTIONAL_STR = "optional";

    private int type;
    private boolean isRequired;
    private String name;
    private String vendor;
    private Version version;


    public DependencyInfo(int _type, boolean _isRequired, String _name, String _vendor, Version _version)
    {
        type = _type;
        isRequired = _isRequired;
        name = _name;
        vendor = _vendor;
        version = _version;
    }

    int getType()
    {
        return type;
    }

    boolean isRequired()
    {
        return isRequired;
    }

    String getName()
    {
        return name;
    }

    String getVendor()
    {
        return vendor;
    }

    Version getVersion()
    {
        return version;
    }

    /**
     * An unknown code yields an empty string rather than an exception.
     */
    String getTypeString()
    {
        switch (type){
        case TYPE_LIBLET:
            return TYPE_LIBLET_STR;
        case TYPE_STANDARD:
            return TYPE_STANDARD_STR;
        case TYPE_PROPRIETARY:
            return TYPE_PROPRIETARY_STR;
        case TYPE_SERVICE:
            return TYPE_SERVICE_STR;
        }
        return "";
    }

    String getLevelString()
    {
        // The reverse of parseLevelSubstring: true prints "required", and false prints "optional".
        return (isRequired)? LEVEL_REQUIRED_STR: LEVEL_OPTIONAL_STR;
    }


}
