/*
 * Carries per-thread call events; exit names no method, so each listener must track its own call
 * stack.
 */
package com.oracle.vmagent.vmmodel;

import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

public
interface MethodListener
    extends Listener
{
    void methodEntry(VMMethod method);
    void methodExit();
    void threadSwitch(VMThread ticket);
    void vmSleep();
}
