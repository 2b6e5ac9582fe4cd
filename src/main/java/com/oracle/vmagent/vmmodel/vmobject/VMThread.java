/*
 * VM thread object tagged with the task and thread IDs it runs under; VMModel.threadSwitch makes
 * its task ID current.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class VMThread extends VMObject {

    int task_id;
    int thread_id;

    public VMThread(int address, int task_id, int thread_id) {
        super(address, null);
        this.task_id = task_id;
        this.thread_id = thread_id;
    }
    public VMThread(int address, FarClass blueprint, int task_id, int thread_id) {
        super(address, blueprint);
        this.task_id = task_id;
        this.thread_id = thread_id;
    }

    public int getThreadId() {
        return thread_id;
    }

    public int getTaskId() {
        return task_id;
    }

    @Override
    public String toString() {
        // Prints the task ID and thread ID, for example "Thread 2.5".
        return "Thread " + task_id + "." + thread_id;
    }
}
