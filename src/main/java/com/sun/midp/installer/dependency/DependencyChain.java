/*
 * Builds and queries the graph of dependencies that a suite pulls in. graphNodes maps each
 * Dependency to its vertex, and topNode is the root that stands for a null parent. build
 * repeatedly hands unvisited dependencies to the visitor, and addToChain attaches children under a
 * parent. Children that depend on the same LIBlet (same name and vendor) share one vertex, and
 * their version requirements are merged. The number of distinct LIBlets is capped, and an edge
 * that would close a cycle is refused. getDependencies lists a LIBlet's transitive LIBlet
 * dependencies using a visit counter that changes on every call.
 */
package com.sun.midp.installer.dependency;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.MIDletSuiteLockedException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Provides building and navigation through the tree of dependencies
 *
 */
public class DependencyChain {

    /**
     * None of the shown Dependency classes override equals or hashCode, so the keys compare by
     * identity, and the same requirement parsed twice gives two keys.
     */
    private Hashtable graphNodes;
    private DependencyGraphNode topNode;
    /**
     * Starts above the vertices' initial mark of 0, so the first getDependencies call (1 > 0)
     * collects every reachable vertex.
     */
    private byte visited = 1;
    private DependencyVisitor visitor;
    private int maxComponentPerSuite;
    /**
     * Counts distinct LIBlet vertices only; merged duplicates and non-LIBlet dependencies are not
     * counted.
     */
    private int totalLibletDeps;


    public DependencyChain(DependencyVisitor _visitor, int _maxComponentPerSuite)
    {
        graphNodes = new Hashtable();
        topNode = new DependencyGraphNode();
        visitor = _visitor;
        totalLibletDeps = 0;
        maxComponentPerSuite = _maxComponentPerSuite;
    }


    /**
     * Build dependency chain.
     */
    public void build()
            throws AMSIOException, InvalidJadException,
                   MIDletSuiteLockedException, SecurityException
    {
        boolean isAnyUnvisited;

        // An accept call may add more dependencies to graphNodes, and they might not show up in
        // the enumeration already in progress, so passes repeat until one finds no unvisited
        // entry. Each shown accept marks its dependency visited, which keeps a pass from finding
        // the same entry again.
        do {
            Enumeration enm = unvisitedDependencyEnumeration();
            isAnyUnvisited = false;
            while (enm.hasMoreElements()) {
                Dependency dep = (Dependency)enm.nextElement();
                dep.accept(visitor);
                isAnyUnvisited = true;
            }
        } while (isAnyUnvisited != false);
    }


    /**
     * A null parent attaches the child under topNode; a non-null parent must already be in the
     * graph, or the lookup throws IllegalStateException.
     */
    public void addToChain(DependencyOnLIBlet parentNode, Dependency child)
            throws InvalidJadException {
        if (child.getType() == Dependency.TYPE_LIBLET) {
            DependencyOnLIBlet childLIBlet = (DependencyOnLIBlet)child;
            addDependencyOnLIBletToChain(parentNode, childLIBlet);
        } else {
            addToGraphAsNewNode(parentNode, child);
        }
    }

    private void addDependencyOnLIBletToChain(DependencyOnLIBlet parentNode,
                                              DependencyOnLIBlet childLIBlet)
            throws InvalidJadException {

        Dependency existingChild = null;

        existingChild = findDependencyOnLIBletByNameAndVendor(childLIBlet.getLIBletName(),
                childLIBlet.getLIBletVendor());

        // A LIBlet with the same name and vendor is already known: its requirements are merged and
        // the new parent gains an edge to the existing vertex, so no second vertex is created.
        if (existingChild != null) {
            // addInfo throws IllegalArgumentException both for an identity mismatch and when a
            // required LIBlet's selected version fails the new requirement; both are reported as a
            // dependency conflict.
            try {
                ((DependencyOnLIBlet)existingChild).addInfo(childLIBlet.getDependencyInfo());
            } catch (IllegalArgumentException e) {
                // conflicting version requirements
                throw new InvalidJadException(InstallerErrorCodes.APP_INTEGRITY_FAILURE_DEPENDENCY_CONFLICT, "version");
            }

            addToGraphAsExistingNode(parentNode, (DependencyOnLIBlet)existingChild);
        } else {
            // The count is raised before the check and stays raised when the limit is exceeded.
            // With a limit of 2, the third distinct LIBlet makes it 3 > 2, and the error carries
            // "3".
            totalLibletDeps++;

            if (totalLibletDeps > maxComponentPerSuite)
                // too many LIBlet dependencies
                throw new InvalidJadException(InstallerErrorCodes.COMPONENT_DEPS_LIMIT_EXCEEDED,
                        Integer.toString(totalLibletDeps));
            else {
                addToGraphAsNewNode(parentNode, childLIBlet);
            }
        }
    }

    /**
     * Used for every non-LIBlet dependency and for first-seen LIBlets; a fresh vertex cannot
     * create a cycle, so no check is needed here.
     */
    private void addToGraphAsNewNode(Dependency parentNode,
                                     Dependency child)
    {
        DependencyGraphNode graphParentNode = findGraphNodeByDependency(parentNode);
        DependencyGraphNode graphChild = new DependencyGraphNode();

        graphParentNode.addChild(graphChild);
        graphNodes.put(child, graphChild);
    }

    private void addToGraphAsExistingNode(Dependency parentNode,
                                     DependencyOnLIBlet child)
        throws InvalidJadException
    {
        DependencyGraphNode graphParentNode = findGraphNodeByDependency(parentNode);
        DependencyGraphNode graphChild = findGraphNodeByDependency(child);

        // circular dependency
        if (checkForCircularDependency(graphParentNode, graphChild) != false)
            throw new InvalidJadException(InstallerErrorCodes.CIRCULAR_COMPONENT_DEPENDENCY);

        graphParentNode.addChild(graphChild);
    }

    /**
     * Checks if two packages are dependent.
     *
     * @param startPkg the project to start search path from
     * @param endPkg the project to end search path in
     * @return true if endPkg is accessible from startPkg and on the same chain,
     *         false otherwise
     */
    public boolean hasDependency(Dependency startPkg, Dependency endPkg)
    {
        // A null argument stands for topNode, so hasDependency(null, d) tells whether d is in the
        // graph under the root.
        DependencyGraphNode gNode1 = findGraphNodeByDependency(startPkg);
        DependencyGraphNode gNode2 = findGraphNodeByDependency(endPkg);
        return gNode1.hasPathTo(gNode2);
    }


    private boolean checkForCircularDependency(
            DependencyGraphNode parentNode,
            DependencyGraphNode checkNode)
        {
            return (checkNode.hasPathTo(parentNode));
        }

    /**
     * Linear scan over the LIBlet keys that returns the first match; the vendor of each stored
     * LIBlet is compared with equals, so it must be non-null.
     */
    private DependencyOnLIBlet findDependencyOnLIBletByNameAndVendor(String name, String vendor)
    {
        DependencyOnLIBlet result = null;
        Enumeration enm = dependencyOnLIBletEnumeration();

        while (enm.hasMoreElements()){
            DependencyOnLIBlet lib = (DependencyOnLIBlet)enm.nextElement();
            if (lib.getLIBletName().equals(name) &&
                    lib.getLIBletVendor().equals(vendor)) {
                result = lib;
                break;
            }
        }
        return result;
    }

    /**
     * Mapping null to topNode is what lets callers pass a null parent for top-level dependencies.
     */
    private DependencyGraphNode findGraphNodeByDependency(Dependency dep)
    {
        DependencyGraphNode result;

        if (dep == null) {
            result = topNode;
        } else {
            result = (DependencyGraphNode)graphNodes.get(dep);
            if (result == null)
                throw new IllegalStateException();
        }

        return result;
    }

    /**
     * Order follows the Hashtable and is unspecified, so build and the lookups must not rely on
     * insertion order.
     */
    public Enumeration dependencyEnumeration() {
        return graphNodes.keys();
    }

    private Enumeration unvisitedDependencyEnumeration() {
        return new UnvisitedDependencyEnumeration(dependencyEnumeration());
    }

    private Enumeration dependencyOnLIBletEnumeration() {
        return new DependencyOnLIBletEnumeration(dependencyEnumeration());
    }

    /**
     * Returns dependencies of project in chain, or null if no dependencies.
     *
     * @param libDep dependency whose subtree is collected
     * @return array of LIBlet dependencies, or
     *         null if no dependencies found.
     */
    public DependencyOnLIBlet[] getDependencies(DependencyOnLIBlet libDep)
    {
        // Collects every descendant vertex once for this counter value, then bumps the counter so
        // the next call sees all vertices as unvisited again.
        Vector deps = findGraphNodeByDependency(libDep).getChildren(visited);
        visited++;
        // Callers get null, not an empty array, when there are no descendants or when none of them
        // are LIBlets.
        if (deps.isEmpty()) return null;

        Vector libDeps = new Vector();
        int i = 0;
        // Maps each collected vertex back to its Dependency by scanning all entries for each
        // vertex; vertices compare by identity because DependencyGraphNode does not override
        // equals.
        while (i < deps.size()) {
            // This walk among graphNodes is needed to find which key is the element
            // stored in this container. There is no implementation of inverse array
            // or method to search elements by value. Here methods for enumeration of
            // keys and values and comparing them are used.
            Set set = graphNodes.entrySet();
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                Map.Entry me= (Map.Entry)iter.next();
                if (me.getValue().equals(deps.elementAt(i))) {
                    Dependency depByKey = (Dependency)me.getKey();
                    // Standard, proprietary and service dependencies are dropped here, but their
                    // LIBlet descendants were already collected by getChildren and are kept.
                    if (depByKey instanceof DependencyOnLIBlet)
                        libDeps.addElement(depByKey);
                    break;
                }
            }
            i++;
        }
        return libDeps.isEmpty()? null:
            (DependencyOnLIBlet[])libDeps.toArray(
                    new DependencyOnLIBlet[libDeps.size()]);
    }

    /**
     * Holds one lookahead element so that hasMoreElements can run the filter. advanceToNext
     * returns null at the end, and nextElement past the end returns null instead of throwing.
     */
    private abstract class DependencyEnumerationBase
            implements Enumeration {

        protected Enumeration source;
        protected Dependency nextElem;

        DependencyEnumerationBase(Enumeration src)
        {
            source = src;
            nextElem = null;
        }

        abstract Dependency advanceToNext();

        public boolean hasMoreElements() {
            if (nextElem == null) {
                nextElem = advanceToNext();
            }
            return (nextElem != null);
        }

        public Object nextElement() {
            if (nextElem == null) {
                nextElem = advanceToNext();
            }
            Dependency temp = nextElem;
            nextElem = null;
            return temp;
        }
    }

    private class UnvisitedDependencyEnumeration
            extends DependencyEnumerationBase
    {
        UnvisitedDependencyEnumeration(Enumeration src)
        {
            super(src);
        }

        /**
         * Skips dependencies that accept has already marked, giving build only the work that is
         * still pending.
         */
        Dependency advanceToNext() {
            Dependency ret = null;
            while (source.hasMoreElements())
            {
                Dependency temp = (Dependency)source.nextElement();
                if (!temp.isVisited()) {
                    ret = temp;
                    break;
                }
            }
            return ret;
        }
    }

    private class DependencyOnLIBletEnumeration
            extends DependencyEnumerationBase
    {
        DependencyOnLIBletEnumeration(Enumeration src)
        {
            super(src);
        }

        /**
         * Filters by type code, so every element returned can be cast to DependencyOnLIBlet.
         */
        Dependency advanceToNext() {
            Dependency ret = null;
            while (source.hasMoreElements()) {
                Dependency temp = (Dependency)source.nextElement();
                if (temp.getType() == Dependency.TYPE_LIBLET) {
                    ret = temp;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * One class serves two roles: a vertex keeps its outgoing edges as a singly linked list
     * through firstChild and lastChild, while each edge record uses target to point at the child
     * vertex and rightPeer to point at the next edge.
     */
    private class DependencyGraphNode {
        // Vertexes chain.
        private DependencyGraphNode rightPeer;
        private DependencyGraphNode firstChild;
        private DependencyGraphNode lastChild;
        // Node referred to by this entry of a parent's child list.
        private DependencyGraphNode target;
        // Visit marker.
        private byte visited;

        /**
         * target stays null for real vertices; only edge records created by addChild set it.
         */
        DependencyGraphNode() {
            visited = 0;
            rightPeer = null;
            lastChild = null;
            firstChild = null;
        }

        /**
         * Appends in constant time through lastChild. Adding the same child twice creates two edge
         * records, but getChildren still lists that child once per visit.
         */
        void addChild(DependencyGraphNode child)
        {
            DependencyGraphNode edge = new DependencyGraphNode();
            edge.target = child;
            if (firstChild == null)
                firstChild = edge;
            else
                lastChild.rightPeer = edge;

            lastChild = edge;
        }

        /**
         * Depth-first search with no marks. It terminates because edges are only added where the
         * cycle check or a fresh vertex guarantees no loop.
         */
        boolean hasPathTo(DependencyGraphNode target)
        {
            if (target == this) return true;

            boolean isPeerReachable = false;
            DependencyGraphNode child = firstChild;
            while (child != null)
            {
                isPeerReachable = child.target.hasPathTo(target);
                if (isPeerReachable) break;
                child = child.rightPeer;
            }
            return isPeerReachable;
        }

        /**
         * Pre-order walk that marks each vertex before recursing into it. With edges A to B, A to
         * C and B to C, a walk from A with visit value 1 returns [B, C], and C is skipped the
         * second time it is met.
         */
        Vector getChildren(byte currentVisit)
         {
            Vector deps = new Vector();
            DependencyGraphNode worker = firstChild;
            while (worker != null) {
                // skip children already collected during this visit
                DependencyGraphNode node = worker.target;
                if (currentVisit > node.visited) {
                    deps.addElement(node);
                    node.visited = currentVisit;
                    deps.addAll(node.getChildren(currentVisit));
                }
                worker = worker.rightPeer;
            }
            return deps;
        }

    }

}
