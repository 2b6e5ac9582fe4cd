/*
 * A LIBlet requirement that several dependents may declare. DependencyChain merges their
 * DependencyInfo records into one object through addInfo. The first record fixes name, vendor and
 * type, and every record adds a version constraint. A candidate version fits only if it satisfies
 * all of the constraints, and the dependency is required if any record is required. Installation
 * details (JAD URL, installer, component id, base URL) are stored alongside the object for later
 * steps.
 */
package com.sun.midp.installer.dependency;

import com.sun.midp.installer.Installer;
import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.installer.Version;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

import java.util.ArrayList;

public class DependencyOnLIBlet
        extends Dependency
{
    /**
     * Never empty, because the constructor adds the first record; getDependencyInfo relies on
     * that.
     */
    ArrayList<DependencyInfo> info = new ArrayList<DependencyInfo>();
    private String jadURL;
     private Installer installer;
     private Version selectedVersion = null;

     private int componentId = 0;
     
     private String baseUrl = null;
     
    public String getLIBletName() {
        return getDependencyInfo().getName();
    }

    public String getLIBletVendor() {
        return getDependencyInfo().getVendor();
    }


    /**
     * Only the first declaration's constraint is returned; getVersions lists all of them.
     */
    public Version getLIBletVersion() {
        return getDependencyInfo().getVersion();
    }
    
    /**
     * One string per declaration, in the order added, each being the original text given to
     * Version.createFromString.
     */
    public String[] getVersions()
    {
    	String[] arrayOfVersions = new String[ info.size() ];
    	
    	for ( int i = 0 ; i < arrayOfVersions.length ; i++ )
    		arrayOfVersions[ i ] = info.get( i ).getVersion().toString();
    	
    	return arrayOfVersions;
    }

    public void setJADUrl(String jadUrl) {
        jadURL = jadUrl;
    }

    public String getJADUrl() {
        return jadURL;
    }

    public void setInstaller(Installer installer) {
        this.installer = installer;
    }

    public Installer getInstaller() {
        return installer;
    }

    /**
     * A non-specific candidate returns false here instead of reaching Version.fits, which would
     * throw. Example: with constraints "1.2+" and "1.*", 1.3 fits both, while 2.0 fails "1.*". An
     * empty constraint makes every candidate fail.
     */
    public boolean fits(Version libletVersion) {
        if (libletVersion == null) return false;
        if (!libletVersion.isSpecific())
            return false;

        for (DependencyInfo depInfo : info) {
            if (!libletVersion.fits(depInfo.getVersion()))
                return false;
        }
        return true;
    }

    /**
     * Null clears the selection; a non-fitting version throws and leaves the previous selection in
     * place.
     */
    public void selectVersion(Version version){
        if (version == null){
            this.selectedVersion = version;
        }
        else if (!fits(version)){
            throw new IllegalArgumentException();
        }
        else {
            this.selectedVersion = version;
        }
    }

    public Version getSelectedVersion(){
        return this.selectedVersion;
    }
    
    public void setComponentId( int id){
        this.componentId = id;
    }
    
    public int getComponentId(){
        return this.componentId;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public DependencyOnLIBlet(DependencyInfo depInfo)throws IllegalArgumentException
    {
        super();
        info.add(depInfo);
        jadURL = null;
        installer = null;
    }

    /**
     * Identity is checked against the first record, so a conflicting name, vendor or type throws
     * before anything is appended.
     */
    public void addInfo(DependencyInfo newInfo) {
        DependencyInfo theInfo = getDependencyInfo();
        if (!theInfo.getVendor().equals(newInfo.getVendor()) ||
            !theInfo.getName().equals(newInfo.getName()) ||
            theInfo.getType() != newInfo.getType()) {
            throw new IllegalArgumentException();
        }

        info.add(newInfo);

        // A selection made earlier must be checked again against the new constraint. Because
        // isRequired now includes the new record, a required dependency throws, while an optional
        // one only clears its resolved flag so it can be resolved again.
        if (selectedVersion != null) {
            if (!selectedVersion.fits(newInfo.getVersion())) {
                if (isRequired())
                    throw new IllegalArgumentException();
                else
                    resetResolved();
            }
        }
    }

    @Override
    public void accept(DependencyVisitor visitor)
            throws AMSIOException, InvalidJadException,
                   MIDletSuiteLockedException, SecurityException {
        // Marked before the visitor runs, so later build passes skip this dependency even if the
        // visit adds more of them.
        markAsVisited();
        visitor.visitDependency(this);
    }


    @Override
    public int getType() {
        return getDependencyInfo().getType();
    }


    @Override
    public boolean isRequired() {
        /*   If at least one dependency is required, then dependency is REQUIRED
         */
        for (DependencyInfo depInfo : info) {
            if (depInfo.isRequired())
                return true;
        }
        return false;
    }

    /**
     * Shows only the first declaration, so merged constraints are not listed; getVersions lists
     * them.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        DependencyInfo theInfo = getDependencyInfo();
        sb.append(theInfo.getTypeString()).append("; ");
        sb.append(theInfo.getLevelString()).append("; ");
        sb.append(theInfo.getName()).append("; ");
        sb.append(theInfo.getVendor()).append("; ");
        sb.append(theInfo.getVersion());
        return sb.toString();
    }

    DependencyInfo getDependencyInfo() {
        return info.get(0);
    }

}
