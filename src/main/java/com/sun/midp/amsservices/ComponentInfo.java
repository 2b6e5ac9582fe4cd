package com.sun.midp.amsservices;

/**
 * Interface of information provided for Subject
 */
public interface ComponentInfo {

    /** Constant value of unused component id */
    public static final int UNUSED_COMPONENT_ID = 0;

    /**
     * Returns the id of information provided.
     *
     * @return the id of information
     */
    int getComponentId();

    /**
     * Returns the name of information provided.
     *
     * @return the name of information
     */
    String getName();

    /**
     * Returns the vendor of information provided.
     *
     * @return the vendor of information
     */
    String getVendor();

    /**
     * Returns the version of information provided.
     *
     * @return the version of information
     */
    String getVersion();

    /**
     * Returns the displayName name of information provided.
     *
     * @return the displayName name of information
     */
    String getDisplayName();

    /**
     * Returns the trusted status of component
     *
     * @return true for trusted
     */
    boolean isTrusted();
   
    /**
     * Returns the common status of component
     *
     * @return true if component is common
     */
    boolean isCommon();

    /**
     * Returns the liblet status of component
     *
     * @return true if component is liblet
     */
    boolean isLiblet();


    /**
     * Returns the reference count of component
     *
     * @return reference count
     */
    public int getRefCount();

    /**
     * Returns the id of information provided.
     *
     * @return other component ids which are used by this component
     */
    int[] getDependencies();

    /**
     * Returns a string presentation of the information provided.
     *
     * @return a string presentation of information
     */
    String toString();
}
