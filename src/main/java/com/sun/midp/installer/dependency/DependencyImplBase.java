/*
 * Base for standard, proprietary and service dependencies, each backed by exactly one
 * DependencyInfo. Type and required level are read straight from that info. toString joins type,
 * level, name, vendor and version with "; ", and a null vendor or version prints as "null".
 */
package com.sun.midp.installer.dependency;

abstract class DependencyImplBase extends Dependency {

    private DependencyInfo info;


    public int getType() {
        return info.getType();
    }


    public boolean isRequired() {
        return info.isRequired();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(info.getTypeString()).append("; ");
        sb.append(info.getLevelString()).append("; ");
        sb.append(info.getName()).append("; ");
        sb.append(info.getVendor()).append("; ");
        sb.append(info.getVersion());
        return sb.toString();
    }

    /**
     * The info is stored as given and never replaced, so subclasses read the same parsed values
     * for their whole life.
     */
    protected DependencyImplBase(DependencyInfo _info)
    {
        super();
        info = _info;
    }

    DependencyInfo getDependencyInfo()
    {
        return info;
    }

}
