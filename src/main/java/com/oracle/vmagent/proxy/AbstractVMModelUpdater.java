/*
 * Abstract base for code that consumes VM model data, where subclasses decide how to skip data,
 * handle raw addresses and handle sized records. It also holds an integer call buffer with a write
 * position and a critical-error flag; the constructor resets all three, so each updater starts
 * with position zero and no error.
 */
package com.oracle.vmagent.proxy;

import java.io.IOException;

public abstract class AbstractVMModelUpdater {

    /**
     * Mask indices run consecutively from 0 to 12, so each name maps to its own distinct index.
     */
    static final int MASK_VERSION = 0;
    static final int MASK_ROM_INFO = 1;
    static final int MASK_VM_DISPOSE = 2;
    static final int MASK_GC = 3;
    static final int MASK_SYMBOL = 4;
    static final int MASK_METHOD_EXIT = 5;
    static final int MASK_TASK_EVENT = 6;
    static final int MASK_HEAPCHECK = 7;
    static final int MASK_LAST_OBJECT_SIZE = 8;
    static final int MASK_METHOD_ENTER = 9;
    static final int MASK_HEAP_DUMP = 10;
    static final int MASK_COMPILER_AREA = 11;
    static final int MASK_VM_SLEEP = 12;
    
    static final int MAX_MASK_BIT_SIZE = 8;
    static final int TASK_EVENT_START = 1;
    static final int TASK_EVENT_TERMINATE = 2;
    static final int TASK_EVENT_SWITCH = 3;
    static final int TASK_EVENT_BITS = 4;

    public AbstractVMModelUpdater() {
        callBufferPosition = 0;
        // The buffer length is fixed at construction by VMConnectionProtocol.CALL_BUFFER_SIZE and
        // is not resized anywhere here.
        callBuffer = new int[VMConnectionProtocol.CALL_BUFFER_SIZE];
        criticalErrorHappened = false;
    }

    public abstract void skipVMModelData(int size);

    public abstract void handleRawAddress(int address) throws IOException;

    public abstract void handleVMModelRecord(int size) throws IOException;
    
    public int[] callBuffer;
    public int callBufferPosition;
    boolean criticalErrorHappened;
}
