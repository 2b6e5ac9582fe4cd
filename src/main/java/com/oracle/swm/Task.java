package com.oracle.swm;

import java.io.Serializable;

/**
 * A Java Task.
 */
@SuppressWarnings("serial")
public final class Task implements Serializable {
    /** Main class name of the Task. */
    public String name;

    /** Current status of the Task. */
    public String status;

    /** Suite to which Task belongs. */
    public Suite suite;

    /**
     * Main class name of the task.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the priority of this Task.
     *
     * @return priority of this task
     */
    public TaskPriority getPriority() {
        // Always NORM regardless of the priority the task was started with.
        return TaskPriority.NORM;
    }

    /**
     * Returns the size of the main heap used by this Task.
     *
     * @return always -1, not supported
     */
    public int getHeapUse() {
        return -1;
    }

    /**
     * Returns the status of the Task.
     *
     * @return the status
     */
    public TaskStatus getStatus() {
        // A null or unknown status string maps to STARTING rather than throwing.
        TaskStatus taskStatus = TaskStatus.STARTING;
        try {
            taskStatus = TaskStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }
        return taskStatus;
    }

    public Suite getSuite() {
        return suite;
    }

    /**
     * Always false, even for tasks of a system suite.
     */
    public boolean isSystemTask() {
        return false;
    }
    
    /**
     * Tasks are equal when their suites and main class names match; status is ignored.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        
        if (object == null || object.getClass() != getClass()) {
            return false;
        }
        
        Task other = (Task) object;
        
        // Throws NullPointerException if suite or name is null.
        return getSuite().equals(other.getSuite()) && getName().equals(other.getName());
    }

    public int hashCode() {
        // Consistent with equals; relies on Suite.hashCode.
        return (suite.hashCode() << 4) + name.hashCode() ;
    }
    
    public String toString(){
        return "Task: " +
                "name="+name+
                ", status="+status+
                ", suite="+suite;
    }
}
