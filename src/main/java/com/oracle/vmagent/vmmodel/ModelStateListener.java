/*
 * Combines the heap, method and time callbacks into one listener type.
 */
package com.oracle.vmagent.vmmodel;

public interface ModelStateListener
        extends HeapListener, MethodListener, TimeListener
{

}
