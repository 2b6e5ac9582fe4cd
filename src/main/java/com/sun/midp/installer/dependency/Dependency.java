/*
 * Abstract base for one declared dependency, built from an attribute string by
 * createFromDependencyAttr, which parses it with DependencyAttributeParser and picks the subclass
 * matching the parsed type code. Two flags carry state between passes: the visited flag is set by
 * each shown accept implementation before it calls the visitor and is read by DependencyChain when
 * it looks for work, and the resolved flag is set by callers and cleared by subclasses when a
 * merged requirement invalidates an earlier choice.
 */
package com.sun.midp.installer.dependency;

import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

public abstract class Dependency {

    public static final int TYPE_LIBLET = 0;
    public static final int TYPE_SERVICE = 3;
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_PROPRIETARY = 2;

    /**
     * Private and only ever set to true, so once a dependency has been accepted it stays visited
     * and DependencyChain.build never visits it again.
     */
    private boolean isVisited;
    /**
     * Cleared again only through resetResolved, which DependencyOnLIBlet calls when a new optional
     * requirement no longer fits its selected version.
     */
    private boolean wasResolved;


    /**
     * Malformed text makes the parser throw IllegalArgumentException before any object is created.
     */
    public static Dependency createFromDependencyAttr(String depAttr)
            throws IllegalArgumentException {

        DependencyInfo depInfo = DependencyAttributeParser.parseDependencyAttr(depAttr);

        Dependency dependency;

        switch (depInfo.getType()) {
        case TYPE_STANDARD:
            dependency = new DependencyOnStandard(depInfo);
            break;
        case TYPE_LIBLET:
            dependency = new DependencyOnLIBlet(depInfo);
            break;
        case TYPE_PROPRIETARY:
            dependency = new DependencyOnProprietaryAPI(depInfo);
            break;
        case TYPE_SERVICE:
            dependency = new DependencyOnService(depInfo);
            break;
        // The parser only returns the four codes above, so this branch cannot be reached through
        // the shown parsing path.
        default:
            throw new IllegalArgumentException();
        }

        return dependency;
    }

    protected Dependency() {
        wasResolved = false;
        isVisited = false;
    }

    protected boolean isVisited() {
        return isVisited;
    }

    protected void markAsVisited() {
        isVisited = true;
    }


    public abstract int getType();


    /**
     * isRequired: REQUIRED dependency?
     *
     * @return boolean
     */
    public abstract boolean isRequired();


    public boolean wasResolved()
    {
        return this.wasResolved;
    }


    public void setResolved()
    {
        this.wasResolved = true;
    }


    /**
     * Protected so that only subclasses can undo a resolution; the public API can only set it.
     */
    protected void resetResolved()
    {
        this.wasResolved = false;
    }


    abstract public void accept(DependencyVisitor visitor)
            throws AMSIOException, InvalidJadException,
                MIDletSuiteLockedException, SecurityException;

}
