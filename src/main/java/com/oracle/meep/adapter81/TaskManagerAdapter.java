/*
 * Forwards TaskManager calls to a handle object by reflection, in the same way as the other
 * adapters in this package. Each call looks up the method by name and exact parameter types,
 * resolves swm parameter types through the handle's class loader, and prints and rethrows any
 * failure as an unchecked exception.
 */
package com.oracle.meep.adapter81;

import com.oracle.swm.Suite;
import com.oracle.swm.Task;
import com.oracle.swm.TaskListener;
import com.oracle.swm.TaskManager;

import java.util.List;

public class TaskManagerAdapter implements TaskManager {
    private final Object handle;
    private final ClassLoader loader;

    public TaskManagerAdapter(Object handle) {
        this.handle = handle;
        this.loader = handle.getClass().getClassLoader();
    }

    public Object getHandle() {
        return handle;
    }

    public ClassLoader getHandleClassLoader() {
        return loader;
    }

    @Override
    public Task startTask(Suite suite, String taskId, int timeout) {
        try {
            // The int timeout is boxed and looked up as Integer, so this matches only a
            // three-argument startTask(Suite, String, Integer) on the handle; the two-argument
            // overload below is a separate lookup.
            return (Task) handle.getClass().getMethod("startTask", loader.loadClass("com.oracle.swm.Suite"), String.class, Integer.class)
                .invoke(handle, suite, taskId, timeout);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Task startTask(Suite suite, String taskId) {
        try {
            return (Task) handle.getClass().getMethod("startTask", loader.loadClass("com.oracle.swm.Suite"), String.class)
                .invoke(handle, suite, taskId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public List getTaskList(boolean activeOnly) {
        try {
            return (List) handle.getClass().getMethod("getTaskList", Boolean.class)
                .invoke(handle, activeOnly);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean stopTask(Task task) {
        try {
            // A null Boolean from the target fails when unboxed to the primitive return inside the
            // try, so it is rethrown wrapped like any other failure.
            return (Boolean) handle.getClass().getMethod("stopTask", loader.loadClass("com.oracle.swm.Task"))
                .invoke(handle, task);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addStatusListener(TaskListener listener) {
        try {
            // TaskListener is resolved from the handle's loader on each call; if that class is
            // missing, the ClassNotFoundException surfaces through the same wrapper.
            handle.getClass().getMethod("addStatusListener", loader.loadClass("com.oracle.swm.TaskListener"))
                .invoke(handle, listener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeStatusListener(TaskListener listener) {
        try {
            handle.getClass().getMethod("removeStatusListener", loader.loadClass("com.oracle.swm.TaskListener"))
                .invoke(handle, listener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
