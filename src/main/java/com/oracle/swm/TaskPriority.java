package com.oracle.swm;

/**
 * Java Task's priorities.
 */
public enum TaskPriority {
    /**
     * Minimal priority.
     */
    MIN,

    /**
     * Normal priority.
     */
    NORM,

    /**
     * Maximal priority.
     */
    MAX;
}
