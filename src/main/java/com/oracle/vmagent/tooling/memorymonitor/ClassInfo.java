/*
 * Holds one row of a per-class heap summary: a class name with the number of its objects and their
 * combined size, filled in by incrementing the package-visible counters as objects are tallied.
 */
package com.oracle.vmagent.tooling.memorymonitor;

import java.io.Serializable;

public class ClassInfo implements Serializable {

	String name;
	int objectsCount;
	int totalSize;

    ClassInfo(String name) {
        this.name = name;
    }

    public ClassInfo(String name, int objCount, int totalSize) {
        this.name = name;
        this.objectsCount = objCount;
        this.totalSize = totalSize;
    }
    
    public String getName() {
        return name;
    }

    
    public int getObjectsCount() {
        return objectsCount;
    }

    
    public int getTotalSize() {
        return totalSize;
    }
    
    public String toString() {
        return name + " " + objectsCount + " " + totalSize;
    }
}
