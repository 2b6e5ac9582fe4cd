/*
 * A node of the heap reference graph that VMHeapDump builds: one heap address, the model object
 * found there, and the attributes and outgoing references read for it, both in stream order.
 */
package com.oracle.vmagent.tooling.heapdump;

import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.util.Collection;
import java.util.LinkedList;

public class VMHeapDumpNode {

	private final int objAddr;

	/**
	 * Null when neither the model nor the compiler area had an object at the address.
	 */
	private final VMObject vmObj;

	private final LinkedList<VMHeapDumpAttr> attrs;

	/**
	 * May hold null entries for zero reference words, and may repeat a node. Callers get this live
	 * list, not a copy.
	 */
	private final LinkedList<VMHeapDumpNode> refs;

	public int getAddress() {
		return this.objAddr;
	}

	public VMObject getObj() {
		return this.vmObj;
	}

	public Collection<VMHeapDumpAttr> getAttrs() {
		return this.attrs;
	}

	public Collection<VMHeapDumpNode> getRefs() {
		return this.refs;
	}

	public VMHeapDumpNode(final int objAddr, final VMObject vmObj) {
		super();
		this.attrs = new LinkedList<VMHeapDumpAttr>();
		this.refs = new LinkedList<VMHeapDumpNode>();
		this.objAddr = objAddr;
		this.vmObj = vmObj;
	}

	void addAttr(final int type, final int value) {
		this.attrs.add(new VMHeapDumpAttr(type, value));
	}

	void addAttr(final int type, final String value) {
		this.attrs.add(new VMHeapDumpAttr(type, value));
	}

	void addAttr(final int type, final JavaClass klass) {
		this.attrs.add(new VMHeapDumpAttr(type, klass));
	}

	void addAttr(final int type, final VMThread vmThread) {
		this.attrs.add(new VMHeapDumpAttr(type, vmThread));
	}

	void addRef(final VMHeapDumpNode ref) {
		this.refs.add(ref);
	}

}
