/*
 * Answers memory queries by scanning a fresh copy of the VM model's Java heap on each call. Class
 * lists group objects by class name into ClassInfo counters, optionally keeping only objects whose
 * allocation context reaches a non-ROM method. Allocation trees walk each thread's
 * execution-context tree recursively, summing matching objects into MemoryContextTree nodes and
 * pruning empty branches. Debug helpers log summary tables and trees and cross-check object
 * ownership against thread ownership.
 */
package com.oracle.vmagent.tooling.memorymonitor;

import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.vmmodel.ContextTree;
import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.FarClass;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MemoryMonitorImpl implements MemoryMonitor {
    private ProxyInternal proxy;
    private VMModel vmmodel;

    private final static boolean debug_run_integrityCheck_on_getClassList = false;
    private final static boolean debug_overwrite_isolateId = false;
    private final static int debug_isolateId = 2;

    public MemoryMonitorImpl(ProxyInternal proxy) {
        this.proxy = proxy;
        vmmodel = proxy.getVMModel();
    }

    /**
     * Returns the owning task's id, or -1 for an object with no owner; since -1 is also the
     * all-tasks selector in getClassList, unowned objects appear only in the all-tasks view.
     */
    int getObjectTaskId(VMObject obj) {
        if(null == obj.getOwner())
            return -1;
        return obj.getOwner().task_id();
    }

    /**
     * Logs, without throwing, several kinds of inconsistency: objects with no owner (only the
     * first one is reported), leftover objects of tasks that are no longer alive, and objects
     * whose owner differs from the task of the thread whose context tree they were allocated in.
     */
    private void integrityCheck() {
        VMObject[] heap = vmmodel.getJavaHeapCopy();
        for (VMObject obj : heap) {
            if(null == obj.getOwner()) {
                Logger.info("Integrity check error. Missing task owner for the object");
                break;
            }
        }

        int allObjCount = 0, allTotalSize = 0;
        int taskObjCount = 0, taskTotalSize = 0;
        // Starts at -1 so the all-tasks view is listed too, then covers task ids 0 through
        // MAX_TASKS - 1.
        for (int task_id = -1; task_id < VMModel.MAX_TASKS; task_id++) {
            Hashtable<String, ClassInfo> hash = new Hashtable<String, ClassInfo>();
            Collection<ClassInfo> ci = getClassList(false, task_id);
            if (task_id == -1) {
                allObjCount += dumpObjectSummary_objectsCount;
                allTotalSize += dumpObjectSummary_totalSize;
            }
            else {
                taskObjCount += dumpObjectSummary_objectsCount;
                taskTotalSize += dumpObjectSummary_totalSize;
            }

            // Live tasks and the all-tasks view get a logged summary; a dead task must own
            // nothing, so any objects listed for it are reported as an error.
            if(task_id == -1 || vmmodel.isTaskAlive(task_id)) {
                dumpObjectSummary(ci, task_id);
            } else {
                if (!ci.isEmpty())
                    Logger.error("Integrity check error. Dead tasks objects");
            }
        }

        if (taskObjCount != allObjCount)
            Logger.error("Integrity check error. Object count mismatch " + taskObjCount + "/" + allObjCount);

        if (taskTotalSize != allTotalSize)
            Logger.error("Integrity check error. Object size mismatch " + taskTotalSize + "/" + allTotalSize);

        // check if owner of an object and its owner thread match
        int i = -1;
        for (VMObject obj : heap) {
            i++;
            ContextTree.Node callStack_root = obj.getContext();
            if (callStack_root == null) continue;

            // Climbs to the root of the object's context so it can be matched by identity against
            // each thread's root node.
            while (callStack_root.parent != null)
                callStack_root = callStack_root.parent;

            for (Map.Entry<VMThread, ContextTree.Node> t2csRoot : vmmodel.getContextTree().getRawExecutionTreeData().entrySet()) {
                if (t2csRoot.getValue() != callStack_root)
                    continue;

                int thread_task_id = t2csRoot.getKey().getTaskId();
                // Threads with task id -1 are skipped, since there is no task to compare the
                // object's owner against.
                if (thread_task_id != -1 && getObjectTaskId(obj) != thread_task_id) {
                    Logger.error("Integrity check error. Object owner does not match to call stack thread owner");
                    Logger.error("  " + i + " " + Integer.toHexString(obj.getAddress()) + " " + getObjectTaskId(obj) + "!=" + thread_task_id);
                }
            }
        }
    }

    int debug_run_integrityCheck_counter = 0;
    /**
     * Runs the object dump and integrity check on calls 1, 31, 61 and so on: counter % 30 == 1
     * holds on the first call and on every thirtieth call after it.
     */
    void debug_run_integrityCheck() {
        debug_run_integrityCheck_counter++;
        if(debug_run_integrityCheck_counter % 30 == 1) {
            debug_print_all_objects();
            integrityCheck();
        }
    }

    /**
     * Logs every heap object with its index, hex address, owning task and a marker when it has no
     * allocation context.
     */
    void debug_print_all_objects() {
        VMObject[] heap = vmmodel.getJavaHeapCopy();

        int i = 0;
        for (VMObject obj : heap) {
            Logger.info("pao> " + i++ + " " + Integer.toHexString(obj.getAddress()) + " "
                    + "TASK_" + getObjectTaskId(obj) + " "
                    + obj + (obj.getContext() == null ? " (no context)" : ""));
        }
    }

    @Override
    public Collection<ClassInfo> getClassList(int task_id) {
        return getClassList(false, task_id);
    }

    /**
     * Builds a fresh map keyed by class name on each call, so counts never accumulate across
     * calls; objects with a null blueprint are grouped under the name "null". Returns the map's
     * value view, whose order is not defined.
     */
    @Override
    public Collection<ClassInfo> getClassList(boolean userCodeOnly, int task_id) {

        VMObject[] heap = vmmodel.getJavaHeapCopy();

        Hashtable<String, ClassInfo> hash = new Hashtable<String, ClassInfo>();
        for (VMObject obj : heap) {
            // With userCodeOnly, an object without allocation context can never qualify, so it is
            // dropped before the ownership check.
            if (userCodeOnly && obj.getContext() == null) continue;

            // task_id -1 selects objects of all tasks
            if (task_id != -1 && task_id != getObjectTaskId(obj))
                continue;

            if (userCodeOnly) {
                boolean user_code_detected = false;
                // Walks from the allocating frame up to the root; a single frame whose method is
                // not a ROM object is enough, so a chain ROM -> ROM -> user method qualifies while
                // an all-ROM chain does not.
                for (ContextTree.Node node = obj.getContext(); node != null; node = node.parent) {
                    if (node.method != null && !node.method.isRomObject()) {
                        user_code_detected = true;
                        break;
                    }
                }
                if (user_code_detected == false) continue;
            }

            FarClass cls = obj.getBlueprint();
            String name = cls == null ? "null" : cls.getName();
            ClassInfo ci = hash.get(name);
            if (ci == null) {
                ci = new ClassInfo(name);
                hash.put(name, ci);
            }
            ci.objectsCount++;
            ci.totalSize += obj.getSize();
        }
        return hash.values();
    }

    /**
     * Recursively builds the subtree for one context node: child totals are added first, then
     * objects allocated exactly at this node are counted, but only once user code is reached,
     * because isUserCode turns true at the first non-ROM method and stays true for all
     * descendants. A zero-count node returns null so callers skip it. Example: a ROM root whose
     * user child holds two 8-byte objects yields root count 2, size 16. Every object in the list
     * must have a non-null context.
     */
    MemoryContextTree getClassContexts(ContextTree.Node node, List<VMObject> objects, boolean inUserCode) {
        String methodName = node.method != null ? node.method.toString() : null;
        MemoryContextTree context =
                        new MemoryContextTree(methodName);

        boolean isUserCode = inUserCode || (node.method != null && !node.method.isRomObject());

        for (ContextTree.Node child : node.children) {
            MemoryContextTree ca = getClassContexts(child, objects, isUserCode);
            if (ca == null) continue;
            Options options = proxy.getOptions();
            assert(options != null);
            {
                context.children.add(ca);
                context.count += ca.count;
                context.size += ca.size;
            }
        }

        if (isUserCode) {
            for (VMObject ob : objects) {
                // Matches by uniqueId rather than identity; each node rescans the whole list, so
                // cost grows with nodes times objects.
                if (ob.getContext().uniqueId == node.uniqueId) {
                    context.count++;
                    context.size += ob.getSize();
                }
            }
        }
        // Let's get rid of trees with zero counters
        if (context.count == 0) {
            context = null;
        }
        return context;
    }

    @Override
    public MemoryContextTree getAllocationContextTree(String className, int task_id) {
        return getAllocationContextTree(className, task_id, false);
    }

    /**
     * Collects objects whose class name equals className exactly, builds one subtree per thread
     * (filtered by task, -1 meaning all) and hangs them under a root named for the class. Thread
     * subtrees are renamed to the thread's string and the root's count and size are sums over its
     * children. Threads with nothing allocated are omitted, so an unknown class yields a childless
     * root with zero totals.
     */
    @Override
    public MemoryContextTree getAllocationContextTree(String className, int task_id,
                    boolean include_jvm_allocs) {
        List<VMObject> objects = new LinkedList<VMObject>();
        VMObject[] heap = vmmodel.getJavaHeapCopy();
        for (VMObject obj : heap) {
            FarClass cls = obj.getBlueprint();
            if (cls != null && cls.getName().equals(className)) {
                // Objects without context cannot be placed in any tree node, and getClassContexts
                // reads each object's context unconditionally.
                if (obj.getContext() == null) continue;
                objects.add(obj);
            }
        }

        MemoryContextTree contextTree = new MemoryContextTree("allocations for " + className);

        for (Map.Entry<VMThread, ContextTree.Node> t2csRoot : vmmodel.getContextTree().getRawExecutionTreeData().entrySet()) {
            VMThread thread = t2csRoot.getKey();

            if(task_id != -1 && thread.getTaskId() != task_id)
                continue;

            // With JVM allocations included, objects from every frame count; otherwise only those
            // from user-code frames.
            MemoryContextTree topThreadContext =
                            getClassContexts(t2csRoot.getValue(), objects, include_jvm_allocs);
            if (topThreadContext == null) continue;

            topThreadContext.name = thread.toString();
            contextTree.children.add(topThreadContext);
            contextTree.count += topThreadContext.count;
            contextTree.size += topThreadContext.size;
        }

        Options options = proxy.getOptions();
        assert(options != null);
        // In debug mode the finished tree and the per-task class summaries are also logged before
        // returning.
        if (options.debug) {
            dumpAllocationContext(className, contextTree);
            dumpObjectSummary();
        }

        return contextTree;
    }

    /**
     * Logs the all-tasks view (-1) first, then task ids 0 to 15, stopping at the first id whose
     * class list is empty, so tasks after such a gap are not shown.
     */
    void dumpObjectSummary() {
		for (int taskId = -1; taskId < 16; taskId++) {
			Collection<ClassInfo> current = getClassList(false, taskId);
			if(current.isEmpty())
			    break;
			dumpObjectSummary(current, taskId);
		}
    }

    int dumpObjectSummary_objectsCount, dumpObjectSummary_totalSize;

    /**
     * Sorts a copy of the entries by ascending total size so the largest classes appear last, then
     * logs one fixed-width row per class and a totals row; any exception is logged and swallowed
     * so debug output cannot break the caller.
     */
    void dumpObjectSummary(Collection<ClassInfo> current, int taskId) {
        try {
            List<ClassInfo> list = new LinkedList<ClassInfo>();
            list.addAll(current);
            Collections.sort(list, new Comparator<ClassInfo>() {
                public int compare(ClassInfo o1, ClassInfo o2) {
                    return o1.totalSize - o2.totalSize;
                }
            });

            int sumObjects = 0;
            int sumSize = 0;
            Logger.info("---------------------------------------------------------");

            Logger.info(" Memory Monitor objects summary dump. TaskID = " + taskId);
            Logger.info("---------------------------------------------------------");
            Logger.info(" objCount | totalSize | className");
            Logger.info("---------------------------------------------------------");

            for (ClassInfo info : list) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.format(" %8d | %9d | %s ", info.objectsCount, info.totalSize, info.name);
                Logger.info(sw.toString());

                sumObjects += info.objectsCount;
                sumSize += info.totalSize;
            }

            Logger.info("---------------------------------------------------------");
            Logger.info(" sumCount |   sumSize | " + "TaskID = " + taskId);

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.format(" %8d | %9d | (Total)", sumObjects, sumSize);
            Logger.info(sw.toString());
            Logger.info("---------------------------------------------------------");
        } catch (Exception e) {
            Logger.error("Memory Monitor objects summary dump error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Logs the tree depth-first in pre-order, indenting each level by two more spaces than its
     * parent.
     */
    void dumpContextTree(MemoryContextTree tree, String nesting) {
        if (null == tree) {
            Logger.info("<null node>");
            return;
        }
        Logger.info(nesting + tree.name + ", count:" + tree.count + ", size:" + tree.size);
        for (MemoryContextTree child : tree.children) {
            dumpContextTree(child, nesting + "  ");
        }
    }

    /**
     * Frames the tree dump with separator lines; a failure is logged with its stack trace instead
     * of propagating.
     */
    void dumpAllocationContext(String className, MemoryContextTree tree) {
        try {

            Logger.info("---------------------------------------------------------");
            Logger.info("  Memory Monitor allocation context dump for " + className);
            Logger.info("---------------------------------------------------------");
            dumpContextTree(tree, "");
            Logger.info("---------------------------------------------------------");
        } catch (Exception e) {
            Logger.info("Memory Monitor allocation context dump error: " + e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.info(sw.toString());
        }
    }

    public void test() {
    }
}
