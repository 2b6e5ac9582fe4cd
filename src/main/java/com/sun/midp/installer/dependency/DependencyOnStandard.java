package com.sun.midp.installer.dependency;

import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.installer.Version;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

/**
 * Partially implements <code>Dependency</code> for the case
 * when the <code>Dependency</code> is to a standard library API.
 *
 */
public class DependencyOnStandard extends DependencyImplBase {

    /**
     * @return The canonical name of this dependency's standard library API. 
     */
    public String getStandardCanonicalName() {
        // All three getters read the DependencyInfo passed to the constructor.
        return getDependencyInfo().getName();
    }
    
    /**
     * @return The vendor name of this dependency's standard library API. 
     */
    public String getStandardVendor() {
        return getDependencyInfo().getVendor();
    }
    
    /**
     * @return The version required by this dependency. 
     */
    public Version getStandardVersion() {
        return getDependencyInfo().getVersion();
    }
    
    /**
     * Construct a dependency on a standard library API
     */
    DependencyOnStandard (DependencyInfo dependencyInfo) {
        super(dependencyInfo);
    }
    
    /* (non-Javadoc)
     * @see com.sun.midp.installer.dependency.Dependency#accept(com.sun.midp.installer.dependency.DependencyVisitor)
     */
    @Override
    public void accept(DependencyVisitor visitor) throws 
            AMSIOException, 
            InvalidJadException,
            MIDletSuiteLockedException,
            SecurityException {
        // Marks this node as visited before the visitor runs, so a visitor that walks further
        // dependencies sees this one as already handled and does not revisit it.
        markAsVisited();
        // Overload resolution picks visitDependency(DependencyOnStandard) at compile time from the
        // static type of this, which is what lets callers avoid instanceof.
        visitor.visitDependency(this);
    }
}
