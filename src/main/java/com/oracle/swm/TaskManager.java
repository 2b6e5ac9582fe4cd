package com.oracle.swm;

import java.io.IOException;
import java.util.List;

/**
 * Lists, starts and stops Java tasks and reports their status changes to listeners;
 * implementations may reach suite management middleware over a connection that can fail with
 * IOException.
 */
public interface TaskManager {
    /**
     * Returns the Task objects of running Java Tasks.
     * @param sysTasks If <code>true</code>, then the returned
     * list includes system Task objects too.
     *
     * @return a list of the running Tasks.
     */
    List<Task> getTaskList(boolean sysTasks) throws IOException;

    /**
     * Runs a new Java Task in the specified suite
     * using the specified class.
     *
     * @param suite suite in which to run task
     * @param classname class to run the task in the suite
     *
     * @return a task object representing the new Task
     *
     * @exception IllegalArgumentException if the class name is invalid
     * @exception IOException if the suite is invalid, or
     * a Task object cannot be created.
     */
    Task startTask(Suite suite, String classname)
        throws IllegalArgumentException, IOException;
    
    /**
     * Runs a new Java Task in the specified suite
     * using the specified class and priority.
     *
     * @param suite suite in which to run task
     * @param classname class to run the Task
     * @param priority task's priority
     *
     * @return a task object representing the new Task
     *
     * @exception IllegalArgumentException if the class name is invalid
     * @exception IOException if the suite is invalid.
     */
    Task startTask(Suite suite, String classname, int priority)
        throws IllegalArgumentException, IOException;
    
    /**
     * Stops the specified running Task.
     *
     * @param task the Task to stop
     *
     * @return true if stop succeeded
     *
     * @exception IllegalStateException if the Task cannot be stopped
     * @exception IOException if there is a failure communicating
     * with Suite management middleware
     */
    boolean stopTask(Task task)
        throws IllegalStateException, IOException;
    
    /**
     * Add a listener for changes to the running Task status.
     *
     * @param listener a reference to the TaskListener requesting updates
     */
    public void addStatusListener(TaskListener listener);
    
    /**
     * Remove a listener for changes to the running Task status.
     *
     * @param listener a reference to the TaskListener that was
     * added earlier with addStatusListener().
     */
    public void removeStatusListener(TaskListener listener);
}
