/*
 * Per-task record of its ID, profiling flags and liveness; done marks the task as no longer alive
 * once it stops.
 */
package com.oracle.vmagent.vmmodel.vmobject;

public class VMTask {
    private int task_id;
    private boolean alive = true;
    
    private boolean profileMethods;
    private boolean profileObjects;

    public VMTask(int task_id, boolean pm, boolean po) {
        this.task_id = task_id;
        profileMethods = pm;
        profileObjects = po;
    }
    /**
     * Both profiling flags off, the form VMModel uses for its unknown task.
     */
    public VMTask(int task_id) {
        this(task_id, false, false);
    }

    public void done() {
        alive = false;
    }

    public boolean profileMethods() {
        return profileMethods;
    }
    public boolean profileObjects() {
        return profileObjects;
    }
    public boolean alive() {
        return alive;
    }
    public int task_id() {
        return task_id;
    }
 
    @Override
    public String toString() {
        return Integer.toString(task_id);
    }
}
