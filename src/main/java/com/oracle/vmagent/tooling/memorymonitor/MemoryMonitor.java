/*
 * Queries heap contents per task, either as per-class counts and sizes or as a tree of the call
 * contexts that allocated one class's objects.
 */
package com.oracle.vmagent.tooling.memorymonitor;

import java.util.Collection;

public interface MemoryMonitor {
    public Collection<ClassInfo> getClassList(int task_id);

    public Collection<ClassInfo> getClassList(boolean userCodeOnly, int task_id);

    public MemoryContextTree getAllocationContextTree(String className, int task_id);

    public MemoryContextTree getAllocationContextTree(String className, int task_id, boolean include_jvm_allocs);
}
