package com.oracle.swm;

/**
 * A listener for Task status changes.
 * <p>
 * This interface can be implemented to receive notifications
 * about status changes of Tasks in the system.
 */
public interface TaskListener {
    /**
     * Notify a Task status is changed.
     *
     * @param task the Task
     * @param status new status of the Task
     */
    public void notifyStatusUpdate(Task task, TaskStatus status);
    
    /**
     * Called when the connection delivering task status is closed.
     */
    public void notifyConnectionClosed();
}
