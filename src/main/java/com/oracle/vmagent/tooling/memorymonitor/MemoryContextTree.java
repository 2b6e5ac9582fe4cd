/*
 * Represents one node of an allocation tree, labelled by a method or thread name, carrying the
 * object count and size attributed to it and its descendants; fields are package-visible so the
 * builder can rename nodes and add child totals directly.
 */
package com.oracle.vmagent.tooling.memorymonitor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MemoryContextTree implements Serializable {
    String name;
    int count;   // count of objects allocated in the context
    int size;    // size of objects allocated in the context
    List<MemoryContextTree> children;
    
    public MemoryContextTree(String name, List<MemoryContextTree> children) {
        this.name = name;
        this.children = children;
    }
    
    public MemoryContextTree(String name, List<MemoryContextTree> children, int size, int objectsCount) {
        this.name = name;
        this.children = children;
        this.count = objectsCount;
        this.size = size;
    }

    /**
     * The no-argument and name-only constructors create an empty mutable child list so children
     * can be appended; the other constructors keep whatever list they are given.
     */
    public MemoryContextTree() {
        this.children = new LinkedList<>();
    }
    
    public MemoryContextTree(String name) {
        this.name = name;
        this.children = new LinkedList<>();
    }
    
    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
    
    public int getSize() {
        return size;
    }

    public List<MemoryContextTree> getChildren() {
        return children;
    }
}
