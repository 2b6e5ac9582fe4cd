/*
 * Serializable handle for one suite-management operation, identified by a URL, a hash or a Suite
 * depending on the constructor used; install and state listeners receive it in their
 * notifications.
 */
package com.oracle.swm;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SuiteManagementTracker implements Serializable {
    private String url;
    private int hash;
    private Suite suite;
    
    protected SuiteManagementTracker(){
    }
    
    public SuiteManagementTracker(String url) {
        this.url = url;
    }
    
    public SuiteManagementTracker(int hash) {
        this.hash = hash;
    }
    
    public SuiteManagementTracker(Suite suite) {
        this.suite = suite;
    }
    
    public Suite getSuite() {
        return suite;
    }
    
    public String getUrl() {
        return url;
    }
    
    public int getHash() {
        return hash;
    }
    
    /**
     * A Suite can be attached later to a tracker built from a URL or a hash, so one tracker may
     * hold both.
     */
    public void setSuite(Suite suite) {
        this.suite = suite;
    }

    /**
     * Unset parts (null url, null suite, hash 0) are omitted and the rest are joined without
     * separators.
     */
    public String toString(){
        return "SuiteManagerTracker: " +
            (url!=null?"url="+url:"")+
            (hash!=0?"hash="+hash:"")+
            (suite!=null?"suite="+suite:"");
    }
}
