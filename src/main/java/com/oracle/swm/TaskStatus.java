package com.oracle.swm;

/**
 * Java Task's statuses.
 */
public enum TaskStatus {
    /** Task starting. */
    STARTING,
    
    /** Task running. */
    RUNNING,
    
    /** Task exited regular. */
    EXITED_REGULAR,

    /** Task exited fatal. */
    EXITED_FATAL,
    
    /** Task exited terminated. */
    EXITED_TERMINATED,

    /** Task start failed.*/
    START_FAILED,
    
    /** Task stop failed. */
    STOP_FAILED;
}
