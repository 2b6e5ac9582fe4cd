/*
 * Keeps the agent's live picture of a profiled VM and passes VM events on to registered listeners.
 * The picture holds per-task class tables, a hash table of resident objects, the Java heap, the
 * current task and a three-slot timestamp window. Notifier methods such as taskStart,
 * threadSwitch, addJavaHeapObject and methodEntry first update this state and then loop over
 * listener arrays, so listeners see the already-updated current task. Classes and heap objects are
 * filed under the current task, so taskSwitch or threadSwitch must come before the class and
 * object events that belong to a task. Listeners are registered through addListener, and clean or
 * vmDispose resets the state but keeps the listeners.
 */
package com.oracle.vmagent.vmmodel;

import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.transport.TimestampListener;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.MethodsCallLogger;
import com.oracle.vmagent.util.MethodsTree;
import com.oracle.vmagent.util.Unsigned;
import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.ObjectTable;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMTask;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class VMModel implements TimestampListener {

    /**
     * Maps class IDs to classes separately for each task slot. A slot's map is created on its
     * first write and dropped when the task stops, so the same ID can mean different classes in
     * different tasks.
     */
    private class ClassTable {

        private class TaskClassTable extends HashMap<Integer, JavaClass> {
        }

        // One class table per task
        private TaskClassTable[] data = new TaskClassTable[MAX_TASKS];

        /**
         * Highest class ID seen per task, read only by the CHECK_ADDED_OBJECTS debug check. It is
         * set to -1 whenever a task's table is created or cleared.
         */
        private int[] maxClassId = new int[MAX_TASKS];

        /**
         * Returns the task's map and creates it on demand; task_id must lie in 0..MAX_TASKS-1 or
         * the array access throws.
         */
        private TaskClassTable taskClassTable(int task_id) {
            TaskClassTable classTable = data[task_id];
            if (classTable == null) {
                classTable = new TaskClassTable();
                data[task_id] = classTable;
                maxClassId[task_id] = -1;
            }
            return classTable;
        }

        /**
         * Stores javaClass unless a real class already holds the ID, and returns whichever class
         * is in the table afterwards, so callers should keep the returned instance rather than
         * their argument.
         */
        public JavaClass addClass(
                int task_id, int id,
                JavaClass javaClass) {
            TaskClassTable classTable =
                taskClassTable(task_id);
            JavaClass oldJavaClass =
                classTable.get(id);
            if (VMModel.this.options.debugModel(Options.CHECK_ADDED_OBJECTS)) {
                int maxId = maxClassId[task_id];
                if (oldJavaClass != null) {
                    if (!oldJavaClass.isFakeClass() &&
                            !javaClass.isFakeClass()) {
                        Logger.info(
                            "Class redefinition: task=" +
                            task_id + ", class=" + id +
                            ", name=" + oldJavaClass.getName());
                    }
                } else {
                    // Task 0 may add new IDs in any order, but other tasks must add increasing
                    // IDs: in task 1, adding 5 and then 3 logs "expected to be > 5".
                    if (id < 0 ||
                            (task_id > 0 && id <= maxId)) {
                        Logger.error(
                            "Invalid class ID: %d, expected to be > %d", id, maxId);
                    }
                }
                // Updated even for redefinitions and out-of-order IDs, so after 5 and then 3 the
                // next check compares against 3.
                maxClassId[task_id] = id;
            }
            // A fake class is replaced by the real one
            if (oldJavaClass == null ||
                    oldJavaClass.isFakeClass()) {
                // A fake entry is overwritten by any later arrival, fake or real, while a real
                // entry is kept and later arrivals are ignored.
                classTable.put(id, javaClass);
                return javaClass;
            }
            return oldJavaClass;
        }

        /**
         * Returns null both for a task slot that has no table and for an ID the table does not
         * hold.
         */
        public JavaClass getClass(int task_id, int id) {
            TaskClassTable classTable = data[task_id];
            if (classTable != null) {
                return classTable.get(id);
            }
            return null;
        }

        /**
         * Forgets the task's classes when it stops, so a later task in the same slot starts with
         * an empty table and a fresh ID check.
         */
        public void removeTaskClasses(int task_id) {
            data[task_id] = null;
            maxClassId[task_id] = -1;
        }

        public void clean() {
            Arrays.fill(data, null);
            Arrays.fill(maxClassId, -1);
        }
    }

    private CompilerArea compilerArea;
    public CompilerArea getCompilerArea() {
        return compilerArea;
    }
    /**
     * The bounds check only logs an error: the area is still created and replaces any earlier one.
     * setHeapStart and setHeapCapacity must run first, because their values are read here.
     */
    public CompilerArea setCompilerArea(int start, int top, int methodCount) {
        if ((Unsigned.ADDR(start) < Unsigned.ADDR(heapStart)) ||
            (Unsigned.ADDR(top) > Unsigned.ADDR(heapStart) + heapCapacity)) {
            Logger.error("Compiler area is beyond the Java heap");
        }
        compilerArea = new CompilerArea(this, start, top, methodCount);
        return compilerArea;
    }

    ///////////////////////////////////////////////////
    // Model data
    ///////////////////////////////////////////////////

    private Options options;

    // Logging timestamp frequency
    private long timestampFrequency;

    // Java heap capacity and start address
    private int heapCapacity;
    private int heapStart;

    private JavaClass rootClass;

    JavaHeap javaHeap;

    ObjectTable objectTable;

    private ClassTable classTable;

    /**
     * Size of the per-task arrays, so valid task IDs run from 0 to 31.
     */
    public static final int MAX_TASKS = 32;
    public static final int ROOT_CLASS_ID = 0;

    public static final int FIRST_TASK_ID = 0;
    /**
     * The unknown task shares ID 0 with the first task, so classes added while no task is current
     * go into task 0's table.
     */
    public static final int UNKNOWN_TASK_ID = FIRST_TASK_ID;
    public static final int INVALID_TASK_ID = 0xFF;

    private VMTask[] tasks = new VMTask[MAX_TASKS];

    // Current task when no other task is active
    private final VMTask unknownTask;

    /**
     * Task that owns incoming classes and heap objects. taskStart and taskSwitch set it, and
     * taskStop and clean reset it to unknownTask.
     */
    private VMTask currentTask;

    private ContextTree contextTree;

    /**
     * Snapshot arrays that the notifiers loop over. Each one is rebuilt from its Vector whenever
     * addListener registers a matching listener.
     */
    private HeapListener[] heapListeners = {};
    private MethodListener[] methodListeners = {};
    private TimeListener[] timeListeners = {};

    // vectors used only while creating listeners
    // for time critical use use arrays
    private Vector<HeapListener> heapListenersList =
        new Vector<HeapListener>();
    private Vector<MethodListener> methodListenersList =
        new Vector<MethodListener>();
    private Vector<TimeListener> timeListenersList =
        new Vector<TimeListener>();
    private Vector<Listener> listeners =
        new Vector<Listener>();


    // VM time tracking
    private long previousTS;
    /**
     * With previousTS and comingTS, forms a window that moves one step on every onTimestampUpdate.
     */
    private long currentTS;
    private long comingTS;


    /**
     * The optional listeners are registered before objectTable, javaHeap, classTable and
     * currentTask are assigned.
     */
    public VMModel(Options opt) {
        options = opt;
        if (options.methodTreeOn) {
            addListener(new MethodsTree(this));
        }
        if (options.methodCallLoggerOn) {
            addListener(new MethodsCallLogger(
                                options.workDir, options.callLogFileName));
        }
        if (options.traceContext) {
            startContextTracing();
        }
        objectTable = new ObjectTable();
        javaHeap = new JavaHeap(opt, this);
        classTable = new ClassTable();
        unknownTask = new VMTask(UNKNOWN_TASK_ID);
        currentTask = unknownTask;
    }

    public void setHeapCapacity(int heapCapacity) {
        this.heapCapacity = heapCapacity;
    }
    public void setHeapStart(int heapStart) {
        this.heapStart = heapStart;
    }
    public int getHeapCapacity() {
        return heapCapacity;
    }
    public int getHeapStart() {
        return heapStart;
    }

    ///////////////////////////////////////////////////
    // Model public access and update
    ///////////////////////////////////////////////////

    public void setTimestampFrequency(long timestampFrequency) {
        this.timestampFrequency = timestampFrequency;
    }

    /**
     * Files the class under the current task's ID; addClass decides between fake and real entries
     * and returns the instance to use.
     */
    public JavaClass addJavaClass(int id,
                    JavaClass javaClass) {
        int task_id = currentTask.task_id();
        return classTable.addClass(task_id, id, javaClass);
    }

    // Classes of task 0 are looked up first, then the current task's
    public JavaClass getJavaClass(int id) {
        // Task 0 is queried first, so a task 0 class hides any class with the same ID in the
        // current task.
        JavaClass jClass = classTable.getClass(0, id);
        if (jClass == null) {
            int task_id = currentTask.task_id();
            jClass = classTable.getClass(task_id, id);
        }
        return jClass;
    }

    public JavaClass getRootJavaClass() {
        return getJavaClass(ROOT_CLASS_ID);
    }

    public long getTimestampFrequency() {
        return timestampFrequency;
    }

    /**
     * A second call keeps the existing tree and does not register another listener.
     */
    public void startContextTracing() {
        if (contextTree == null) {
            contextTree = new ContextTree(options, this);
            addListener(contextTree);
        }
    }

    public ContextTree getContextTree() {
        return contextTree;
    }

    /**
     * Indexes the object by its current address; removeResidentObject later looks it up by the
     * address the object has at that time.
     */
    public void addResidentObject(VMObject vmObject) {
        objectTable.add(vmObject);
    }

    public void removeResidentObject(VMObject vmObject) {
        objectTable.remove(vmObject.getAddress());
    }


    ///////////////////////////////////////////////////
    // VM state notifiers
    ///////////////////////////////////////////////////

    public void taskStart(int task_id, boolean profileMethods,
                          boolean profileObjects) {
        Logger.debug("VM task started: task_id = " + task_id);

        // The profiling flags are fixed here, while tasks created through taskSwitch get both
        // flags off.
        VMTask task = new VMTask(task_id, profileMethods, profileObjects);
        // Checked only when assertions are enabled; otherwise an existing task in the slot is
        // silently replaced.
        assert tasks[task_id] == null;
        tasks[task_id] = task;
        currentTask = task;
        if (contextTree != null) {
            contextTree.threadSwitch(null);
        }
    }

    // -1 stands for all tasks
    public boolean isTaskAlive(int task_id) {
        // Any other value must index tasks, and a task created implicitly by taskSwitch also
        // counts as alive.
        if(task_id == -1) 
            return true;
        return (null != tasks[task_id]);
    }
    public void taskStop(int task_id) {
        Logger.debug("VM task stopped: task_id = " + task_id);

        VMTask task = tasks[task_id];
        assert task != null;

        tasks[task_id] = null;
        // Dropping the classes lets a later task in this slot reuse class IDs without tripping the
        // debug ID-order check.
        classTable.removeTaskClasses(task_id);
        task.done();
        // Reset to unknownTask even when a different task was current.
        currentTask = unknownTask;
    }

    public void notifyObjectFree(VMObject object) {
        for (HeapListener heapListener : heapListeners) {
            heapListener.objectFree(object);
        }
    }

    public void notifyObjectMove(VMObject object, int oldAddress, int newAddress) {
        for (HeapListener heapListener : heapListeners) {
            heapListener.objectMove(object, oldAddress, newAddress);
        }
    }

    ///////////////////////////////////////////////////
    // Java heap updates
    ///////////////////////////////////////////////////

    public Object gcLock() {
        // Returns the heap itself as the monitor, so callers that synchronize on it exclude any
        // other code that locks the same heap.
        return javaHeap;
    }
    public void gcStart(int heapStart, int heapEnd) {
        javaHeap.gcStart(heapStart, heapEnd);
    }
    public void gcFree(int from, int to) {
        javaHeap.gcFree(from, to);
    }
    public void gcFinish() {
        javaHeap.gcFinish();
    }

    public void setLastObjectSize(int size) {
        javaHeap.setLastObjectSize(size);
    }

    public void addJavaHeapObject(VMObject object) {
        // Objects created while no task is current keep a null owner.
        if (currentTask != unknownTask) {
            object.setOwner(currentTask);
        }
        if (contextTree != null) {
            object.setContext(contextTree.getCurrentContext());
        }
        // Listeners are notified only after the heap has taken the object.
        javaHeap.addObject(object);
        for (HeapListener heapListener : heapListeners) {
            heapListener.newObject(object);
        }
    }

    public VMObject getObject(int address) {
        return objectTable.get(address);
    }

    public VMObject[] getJavaHeapCopy() {
        return javaHeap.getPlainCopy();
    }

    ////////////////////////////////////////////////////
    public void clean() {
        // Resets the heap, objects, tasks, classes and compiler area, but keeps listeners,
        // options, heap bounds, the context tree and the timestamps.
        javaHeap.clean();
        objectTable.clean();
        Arrays.fill(tasks, null);
        classTable.clean(); 
        compilerArea = null;
        currentTask = unknownTask;
    }


    ///////////////////////////////////////////////////
    // VM method notifiers
    ///////////////////////////////////////////////////

    public void methodEntry(VMMethod method) {
        for (MethodListener methodListener : methodListeners) {
            methodListener.methodEntry(method);
        }
    }
    public void methodExit() {
        for (MethodListener methodListener : methodListeners) {
            methodListener.methodExit();
        }
    }


    ///////////////////////////////////////////////////
    // Task and thread switch notifiers 
    ///////////////////////////////////////////////////

    // Registers a task that was not announced by taskStart
    VMTask createTask(int task_id) {
        Logger.debug("New VM task found: task_id = " + task_id);
        // Both profiling flags are off because no taskStart announced this task.
        tasks[task_id] = new VMTask(task_id, false, false);
        return tasks[task_id];
    }

    public void taskSwitch(int task_id) {
        // A task first seen through a switch is created on the fly, so switches need no preceding
        // taskStart.
        if (tasks[task_id] == null) {
            createTask(task_id);
        }
        currentTask = tasks[task_id];
    }

    public void threadSwitch(VMThread thread) {
        // The task switch runs first, so method listeners already see the thread's task as
        // current.
        taskSwitch(thread.getTaskId());
        for (MethodListener methodListener : methodListeners) {
            methodListener.threadSwitch(thread);
        }
    }



    public void vmSleep() {
        for (MethodListener methodListener : methodListeners) {
            methodListener.vmSleep();
        }
    }

    public void vmDispose() {
        // Listeners are told of disposal while the model still holds its data; clean runs only
        // afterwards.
        for (Listener listener : listeners) {
            listener.vmDispose();
        }
        clean();
    }


    ///////////////////////////////////////////////////
    // Time tracking
    ///////////////////////////////////////////////////

    public long getCurrentTime() {
        return currentTS;
    }

    @Override
    public void onTimestampUpdate(long newTimestamp) {
        // Shifts the window by one step: after updates t1, t2 and t3, listeners get current=t2,
        // previous=t1 and coming=t3. After the first update current is still the initial 0.
        previousTS = currentTS;
        currentTS = comingTS;
        comingTS = newTimestamp;
        for (TimeListener timeListener : timeListeners) {
            try {
                timeListener.newTimestamp(
                    currentTS, previousTS, comingTS);
            } catch (Exception e) {
                Logger.error("timestamp update failed: " + timeListener + " " + e);
            }
        }
    }


    ///////////////////////////////////////////////////
    // Listener registration
    ///////////////////////////////////////////////////

    public void addListener(Listener listener) {
        // Every listener receives vmDispose, and a listener that implements several interfaces
        // also lands in each matching array.
        listeners.add(listener);
        if (listener instanceof HeapListener) {
            heapListenersList.add((HeapListener) listener);
            // toArray allocates a new array one element longer than the old one, so a notifier
            // loop that is already running keeps iterating its old snapshot.
            heapListeners = heapListenersList.toArray(heapListeners);
        }
        if (listener instanceof MethodListener) {
            methodListenersList.add((MethodListener) listener);
            methodListeners = methodListenersList.toArray(methodListeners);
        }
        if (listener instanceof TimeListener) {
            timeListenersList.add((TimeListener) listener);
            timeListeners = timeListenersList.toArray(timeListeners);
        }
    }

}
