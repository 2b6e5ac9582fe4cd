package com.sun.midp.installer.dependency;

import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

/**
 * <code>DependencyVisitor</code> exists so that differences between
 * different types of dependencies can be dealt with polymorphically
 * without using <code>instanceof</code>.
 *
 * @see Dependency#accept(DependencyVisitor)
 */
public interface DependencyVisitor {
    
    /**
     * Visit a <code>Dependency</code> on a standard library API.
     * This method will be called by
     * {@link Dependency#accept(DependencyVisitor)} when invoked on a
     * dependency of this type.
     * 
     * @see Dependency#accept(DependencyVisitor)
     */
    public void visitDependency(DependencyOnStandard dependency);
    
    /**
     * Visit a <code>Dependency</code> on a (proprietary) API provided by another suite.
     * This method will be called by
     * {@link Dependency#accept(DependencyVisitor)} when invoked on a
     * dependency of this type.
     * 
     * @see Dependency#accept(DependencyVisitor)
     */
    public void visitDependency(DependencyOnLIBlet dependency) throws 
            AMSIOException, 
            InvalidJadException,
            MIDletSuiteLockedException,
            SecurityException;
    
    /**
     * Visit a <code>Dependency</code> on a service provided by a LIBlet.
     * This method will be called by
     * {@link Dependency#accept(DependencyVisitor)} when invoked on a
     * dependency of this type.
     * 
     * @see Dependency#accept(DependencyVisitor)
     */
    public void visitDependency(DependencyOnService dependency);
    
    /**
     * Visit a <code>Dependency</code> on a (proprietary) API provided by the implementation.
     * This method will be called by
     * {@link Dependency#accept(DependencyVisitor)} when invoked on a
     * dependency of this type.
     * 
     * @see Dependency#accept(DependencyVisitor)
     */
    public void visitDependency(DependencyOnProprietaryAPI dependency);
    
}
