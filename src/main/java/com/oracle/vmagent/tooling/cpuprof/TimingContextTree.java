/*
 * Serializable node of a timing result tree, holding a name, self time, entry count and a mutable
 * list of child nodes. CPUProfiler fills the fields directly within the package, and the getters
 * and setters expose them elsewhere; getChildren returns the live list, not a copy.
 */
package com.oracle.vmagent.tooling.cpuprof;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class TimingContextTree implements Serializable {

	String name;					// root node name is the thread name, others are method names
	long selfTime;
	int count;
	List<TimingContextTree> children = new LinkedList<TimingContextTree>();

	public TimingContextTree(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getSelfTime() {
		return selfTime;
	}

	public int getCount() {
		return count;
	}

	public List<TimingContextTree> getChildren() {
		return children;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setSelfTime(final long selfTime) {
		this.selfTime = selfTime;
	}

	public void setCount(final int count) {
		this.count = count;
	}

	public void setChildren(final List<TimingContextTree> children) {
		this.children = children;
	}

}
