/*
 * A dependency on a service, which the parser gives only a name and level, so vendor and version
 * stay null. accept marks it visited before handing it to the visitor, and toString leaves out the
 * two absent fields.
 */
package com.sun.midp.installer.dependency;

import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

public class DependencyOnService extends DependencyImplBase {

    DependencyOnService(DependencyInfo depInfo) {
        super(depInfo);
    }

    public String getServiceName() {
        return getDependencyInfo().getName();
    }

    @Override
    public void accept(DependencyVisitor visitor)
            throws AMSIOException, InvalidJadException,
                   MIDletSuiteLockedException, SecurityException {
        markAsVisited();
        visitor.visitDependency(this);
    }

    /**
     * Overrides the base format, which would otherwise print "null" for the missing vendor and
     * version.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        DependencyInfo theInfo = getDependencyInfo();
        sb.append(theInfo.getTypeString()).append("; ");
        sb.append(theInfo.getLevelString()).append("; ");
        sb.append(theInfo.getName());
        return sb.toString();
    }

}
