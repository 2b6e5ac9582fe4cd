/*
 * A dependency on a non-standard API, identified by name, vendor and version from its single
 * DependencyInfo. It can only be created inside the package, so instances come from
 * Dependency.createFromDependencyAttr. accept marks it visited and passes it to the visitor.
 */
package com.sun.midp.installer.dependency;

import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.installer.Version;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

public class DependencyOnProprietaryAPI
        extends DependencyImplBase
{
    public String getAPIName() {
        return getDependencyInfo().getName();
    }


    public String getAPIVendor() {
        return getDependencyInfo().getVendor();
    }


    public Version getAPIVersion() {
        return getDependencyInfo().getVersion();
    }

    DependencyOnProprietaryAPI(DependencyInfo depInfo)
    {
        super(depInfo);
    }

    /**
     * Marking first keeps DependencyChain.build from handing this dependency to the visitor in a
     * later pass.
     */
    public void accept(DependencyVisitor visitor)
        throws AMSIOException, InvalidJadException, MIDletSuiteLockedException,
            SecurityException {
        markAsVisited();
        visitor.visitDependency(this);
    }


}
