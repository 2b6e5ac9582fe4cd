/*
 * Mirrors the VM heap as an array of objects in ascending address order, backed by the model's
 * object table for lookup by address. addObject appends each object in allocation order and lets
 * the previous object derive its size from the new one through evalSize. A collection is run as
 * gcStart, then a series of gcFree calls in ascending address order, then gcFinish, and together
 * these compact the array in place. Objects inside freed ranges are reported and dropped, and each
 * survivor moves down by the total size freed below it, with a move notification and a re-keyed
 * table entry. The array, the table and the GC cursor fields are shared state, so these calls must
 * come in that order.
 */
package com.oracle.vmagent.vmmodel;

import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.vmmodel.vmobject.ObjectTable;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMTask;

import java.util.Arrays;

class
JavaHeap
{
    private ObjectTable objectTable;

    private VMModel vmModel;
    /**
     * Only slots 0..lastHeapObjIndex hold live entries; the array doubles when it is full.
     */
    private VMObject[] objectArray;

    /**
     * A value of -1 means the array is empty.
     */
    private int lastHeapObjIndex = -1;
    /**
     * The most recently added object, whose size is still open until setLastObjectSize sets it or
     * the next addObject calls evalSize on it.
     */
    private VMObject lastHeapObj;
    private Options options;

    public JavaHeap(Options options, VMModel vmModel) {
        this.vmModel = vmModel;
        this.options = options;
        objectArray = new VMObject[16000];
        objectTable = this.vmModel.objectTable;
    }

    public synchronized VMObject[] getPlainCopy() {
        VMObject[] copy = new VMObject[lastHeapObjIndex + 1];
        System.arraycopy(objectArray, 0, copy, 0, lastHeapObjIndex + 1);
        return copy;
    }

    /**
     * Must follow an addObject: it clears lastHeapObj, so a second call before the next addObject
     * dereferences null.
     */
    public synchronized void setLastObjectSize(int size) {
        lastHeapObj.setSize(size);
        lastHeapObj = null;
    }

    public synchronized void addObject(VMObject object) {
        if (options.debugModel(Options.CHECK_ADDED_OBJECTS)) {
            if (lastHeapObjIndex > 0) {
                VMObject lastObj = objectArray[lastHeapObjIndex];
                // Both addresses are masked to unsigned 32-bit values before they are compared.
                if ((lastObj.getAddress() & 0xFFFFFFFFL) >= (object.getAddress() & 0xFFFFFFFFL)) {
                    Logger.error("VM Model address sequence error: 0x%x, %s >= 0x%x, %s",
                            lastObj.getAddress(), lastObj, object.getAddress(), object);
                }
            }
            VMObject dup = objectTable.get(object.getAddress());
            if (dup != null) {
                Logger.error("VM Model error. Object duplicates: 0x%x %s - %s", object.getAddress(), object, dup);
            }
        }

        objectTable.add(object);

        if (lastHeapObjIndex == (objectArray.length - 1)) {
            VMObject[] expandedObjectArray;
            try {
                expandedObjectArray = new VMObject[objectArray.length * 2];
            } catch (java.lang.OutOfMemoryError memError) {
                Logger.error("MemoryError. Heap data can't be expanded.");
                return;
            }
            System.arraycopy(objectArray, 0, expandedObjectArray, 0, objectArray.length);
            objectArray = expandedObjectArray;
        }
        // evalSize is then called on the previous open object with its successor as the argument.
        objectArray[++lastHeapObjIndex] = object;
        if (lastHeapObj != null)
            lastHeapObj.evalSize(object);
        lastHeapObj = object;
    }

    public void checkDeadTasks() {
        for (int i = 0; i <= lastHeapObjIndex; i++) {
            VMObject obj = objectArray[i];
            VMTask owner = obj.getOwner();
            if (!owner.alive()) {
                Logger.error("Object 0x%x is owned by dead VM task %d", obj.getAddress(), owner.task_id());
            }
        }
    }

    public void checkObjectsOrdering() {
        for (int i = 0; i <= lastHeapObjIndex; i++) {
            if (i > 0)
            if (objectArray[i].getAddress() < objectArray[i - 1].getAddress()) {
                Logger.error("GUARANTEE FAILED!" +
                        Integer.toHexString(objectArray[i - 1].getAddress()) +
                        ":" + Integer.toHexString(objectArray[i].getAddress()));
            }
        }
    }

    public void dumpAddresses() {
        Logger.info("-- heap objects address dump --");
        for (int i = 0; i <= lastHeapObjIndex; i++) {
            Logger.info(" " + Integer.toHexString(objectArray[i].getAddress()));
            // Inserts a blank line after every eight addresses.
            if ((i & 7) == 7)
                Logger.info("");
        }
        Logger.info("");
    }

    /**
     * shiftSrcIndex is the first array index not yet processed, shiftDstIndex is the next slot a
     * survivor is written to, and accumulatedAddressShift is the total length freed so far.
     */
    int shiftSrcIndex;
    int shiftDstIndex;
    int accumulatedAddressShift;

    int collectionAreaStart;
    int inlineAllocationTop;


    /**
     * GC start notification. Starts coordinated movement of alive objects so that
     * freed intervals reported by gcFree are closed up.
     * Works on a single [collectionAreaStart, inlineAllocationTop) interval between gcStart..gcFinish calls
     *
     * @param collectionAreaStart start of the collected area
     * @param inlineAllocationTop top of the allocated area
     */
    public void gcStart(int collectionAreaStart, int inlineAllocationTop) {
        assert(collectionAreaStart < inlineAllocationTop);

        shiftSrcIndex = 0;
        shiftDstIndex = 0;
        accumulatedAddressShift = 0;
        this.collectionAreaStart = collectionAreaStart;
        this.inlineAllocationTop = inlineAllocationTop;
    }

    /**
     * Example: objects at 0x100, 0x140, 0x180 and 0x1C0, then gcFree(0x140, 0x180). 0x100 is
     * notified with a shift of 0 and stays at index 0, and 0x140 is freed, so the shift becomes
     * 0x40. A gcFinish with top 0x200 then moves 0x180 to 0x140 and 0x1C0 to 0x180, copies them
     * into indices 1 and 2, and leaves lastHeapObjIndex at 2.
     */
    private int closeAndShiftPreviousAliveObjectsInterval(int addressInterval) {
        int i = shiftSrcIndex;
        while (i <= lastHeapObjIndex) {
            VMObject obj = objectArray[i];
            int addr = obj.getAddress();
            if (addr >= addressInterval)
                break;
            vmModel.notifyObjectMove(obj, addr, addr - accumulatedAddressShift);

            // The old key is removed before the fixup and the object is re-added under its new
            // address, so the table keeps one entry per object.
            objectTable.remove(addr);
            obj.fixup(addr - accumulatedAddressShift);
            objectTable.add(obj);

            i++;
        }
        int objectsToShift = i - shiftSrcIndex;
        if (shiftSrcIndex != shiftDstIndex) {
            // Source and destination lie in the same array with the destination never above the
            // source, and System.arraycopy copies overlapping ranges correctly.
            System.arraycopy(objectArray, shiftSrcIndex, objectArray, shiftDstIndex, objectsToShift);
        }
        shiftDstIndex += objectsToShift;
        return i;
    }

    /**
     * Objects with an address in the half-open range [from, to) are freed. Ranges must arrive in
     * ascending, non-overlapping order, because the scan resumes from the previous cursor. The
     * asserts are checked only when assertions are enabled.
     */
    public synchronized void gcFree(int from, int to) {
        assert(collectionAreaStart <= from);
        assert(to < inlineAllocationTop);

        int i = closeAndShiftPreviousAliveObjectsInterval(from);
        while (i <= lastHeapObjIndex) {
            VMObject obj = objectArray[i];
            int addr = obj.getAddress();
            // Objects at or above the range's end stay in place for the next range or for
            // gcFinish.
            if (addr >= to)
                break;
            vmModel.notifyObjectFree(obj);
            
            objectTable.remove(addr);
            i++;
        }
        shiftSrcIndex = i;
        // Survivors above this range will move down by its length in addition to any earlier
        // shifts.
        accumulatedAddressShift += to - from;
    }

    public synchronized void gcFinish() {
        // Moves the survivors that remain below inlineAllocationTop, and then cuts the live region
        // down to the number of entries written.
        closeAndShiftPreviousAliveObjectsInterval(inlineAllocationTop);
        lastHeapObjIndex = shiftDstIndex - 1;

        if (options.debugModel(Options.CHECK_DEAD_TASK_OBJECTS)) {
            checkDeadTasks();
        }
    }

    public VMObject getObject(int addr) {
        return objectTable.get(addr);
    }

    /**
     * Resets the array slots and the cursors but leaves the object table and the array capacity as
     * they were.
     */
    protected void clean() {
        lastHeapObjIndex = -1;
        lastHeapObj = null;

        collectionAreaStart = -1;
        inlineAllocationTop = -1;

        Arrays.fill(objectArray, null);
    }

    public synchronized void dump() {
        for (int i = 0; i <= lastHeapObjIndex; i++) {
            VMObject vmo = objectArray[i];

            StringBuffer sb = new StringBuffer("context: ");
            // Walks from the object's allocation context up through its parents to the root, which
            // has a null method.
            ContextTree.Node ctx = vmo.getContext();
            while (ctx != null) {
                sb.append(" -> " + ctx.method);
                ctx = ctx.parent;
            }
            Logger.info(i + " [" + Integer.toHexString(vmo.getAddress()) + "] " + vmo + "      " + sb);
        }
    }
    
}
