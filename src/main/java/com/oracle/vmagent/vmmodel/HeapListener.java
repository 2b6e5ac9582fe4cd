package com.oracle.vmagent.vmmodel;

import com.oracle.vmagent.vmmodel.vmobject.VMObject;

public
interface HeapListener
    extends Listener
{
    void objectFree(VMObject object);
    /**
     * Addresses are the object's position before and after a GC compaction.
     */
    void objectMove(VMObject object, int oldAddress, int newAddress);
    
    /**
     * The object newly created.
     * @param object 
     */
    void newObject(VMObject object);
    
    /**
     * The object is going to be freed.
     * @param object 
     */
    void freeObject(VMObject object);
}
