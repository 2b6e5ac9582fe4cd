/*
 * Holds one attribute of a heap dump node: a type code from VMHeapDump and a value, which is an
 * Integer, String, JavaClass or VMThread.
 */
package com.oracle.vmagent.tooling.heapdump;

class VMHeapDumpAttr {

	private int type;

	private Object value;

	int getType() {
		return this.type;
	}

	Object getValue() {
		return this.value;
	}

	/**
	 * Throws ClassCastException unless the value was stored as an Integer.
	 */
	int getIntValue() {
		return ((Integer) this.value).intValue();
	}

	VMHeapDumpAttr(final int type, final Object value) {
		super();
		this.type = type;
		this.value = value;
	}

	public VMHeapDumpAttr(final int type, final int value) {
		this(type, Integer.valueOf(value));
	}

}
