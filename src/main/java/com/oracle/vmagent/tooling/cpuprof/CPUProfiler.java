/*
 * Turns the VM model's raw per-thread call trees of timer counters into TimingContextTree results
 * in milliseconds and logs them. collectExecutionTreeTiming builds each thread's tree with
 * getTimingTree, converts ticks using the model's timestamp frequency, and sums counts and times
 * under one root. A call node's self time is its execution time minus suspend time minus its
 * children's execution time. Unless system calls are profiled, ROM calls made from ROM methods are
 * folded into their caller.
 */
package com.oracle.vmagent.tooling.cpuprof;

import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.vmmodel.ContextTree;
import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class CPUProfiler {

	private final Proxy proxy;
	private final VMModel vmmodel;
	private final Options options;

	public CPUProfiler(ProxyInternal proxy) {
		this.proxy = proxy;
		options = proxy.getOptions();
		vmmodel = proxy.getVMModel();
	}

	private TimingContextTree getTimingTree(ContextTree.Node node) {
		// Root nodes have no method and get a null name here; collectExecutionTreeTiming later
		// replaces it with the thread name.
		TimingContextTree result = new TimingContextTree(node.method != null ? node.method.getFullName() : null);
		long childTimeSum = 0;
		for (ContextTree.Node child : node.children) {
			assert child.method != null;
			TimingContextTree tree = getTimingTree(child);
			// A child whose counter is unusable comes back null and is skipped along with its time
			// and subtree.
			if (tree != null) {
				// Adds the child's full execution time, so it is subtracted from this node's self
				// time.
				childTimeSum += ((ContextTree.TimerCounter) child.counter).executionTime;
				// Example: ROM caller, ROM child with executionTime 100 and self time 30:
				// childTimeSum gains only 70, and the child's children are attached to the caller
				// directly.
				if (!options.profileSystemCalls && node.method != null && node.method.isRomObject() && child.method.isRomObject()) {
					// the dropped method's own time stays with the caller
					childTimeSum -= tree.selfTime;
					//flatten tree
					for (TimingContextTree childs : tree.children) {
						result.children.add(childs);
					}
				} else {
					result.children.add(tree);
				}
			}
		}

		if (node.isRootNode()) {
			assert node.method == null;
			// The root has no counter, so its self time is the sum of its direct children's self
			// times.
			for (TimingContextTree child : result.children) {
				result.selfTime += child.selfTime;
			}
		} else {
			if (node.counter == null || !(node.counter instanceof ContextTree.TimerCounter)) {
				Logger.error("CPUProfiler: timer counter error");
				return null;
			}
			ContextTree.TimerCounter counter = (ContextTree.TimerCounter) node.counter;

			// Example: execution 1000, suspend 200 and children 500 leave a self time of 300
			// ticks.
			result.selfTime += counter.executionTime - counter.suspendTime - childTimeSum;
			result.count = counter.entryCounter;
		}

		// A negative self time is only logged; the node is still returned.
		if (result.selfTime < 0) {
			Logger.error("CPUProfiler: wrong time");
		}

		return result;
	}

	void convertTicksToMsec(TimingContextTree node) {
		// Multiplying before dividing keeps integer precision, e.g. 5000 ticks at 1000000 per
		// second gives 5 ms. Each node is rounded separately.
		node.selfTime = (node.selfTime * 1000) / vmmodel.getTimestampFrequency();
		for (TimingContextTree child : node.children) {
			convertTicksToMsec(child);
		}
	}

	public TimingContextTree collectExecutionTreeTiming() {
		Map<VMThread, ContextTree.Node> rawTree = vmmodel.getContextTree().getRawExecutionTreeData();
		TimingContextTree root = new TimingContextTree("timing profiler results");

		for (Map.Entry<VMThread, ContextTree.Node> threadWise : rawTree.entrySet()) {
			VMThread tid = threadWise.getKey();
			final TimingContextTree threadTree = getTimingTree(threadWise.getValue());
			// Receives null when building failed, so conversion follows the null check.
			if (threadTree != null) {
				convertTicksToMsec(threadTree);
				threadTree.name = tid.toString();
				root.children.add(threadTree);
				// Root totals add the already converted millisecond values of each thread.
				root.count += threadTree.count;
				root.selfTime += threadTree.selfTime;
			}
		}
		return root;
	}

	private void dumpTimingTree(TimingContextTree node, String prefix, int threshold) {
		// The threshold hides only this node's line; children are still visited and are indented
		// four spaces per level.
		if (node.selfTime >= threshold) {
			Logger.info(prefix + node.name + ", count: " + node.count + ", time: " + node.selfTime);
		}
		for (TimingContextTree childs : node.children) {
			dumpTimingTree(childs, prefix + "    ", threshold);
		}
	}

	private void dumpContextTree(ContextTree.Node node, String prefix, int threshold) {
		ContextTree.TimerCounter counter = (ContextTree.TimerCounter) node.counter;
		if (counter != null) {
			// Prints execution:suspend in ms when either reaches the threshold; nodes without a
			// counter print nothing, but their children are still walked.
			long suspendTimeMsec = (counter.suspendTime * 1000) / vmmodel.getTimestampFrequency();
			long executionTimeMsec = (counter.executionTime * 1000) / vmmodel.getTimestampFrequency();
			if (suspendTimeMsec >= threshold || executionTimeMsec >= threshold) {
				String methodName = node.method != null ? node.method.getFullName() : null;
				Logger.info(prefix + methodName + ", count: " + counter.entryCounter + ", time: " + executionTimeMsec + ":" + suspendTimeMsec);
			}
		}
		for (ContextTree.Node childs : node.children) {
			dumpContextTree(childs, prefix + "    ", threshold);
		}
	}

	private void dumpContextTree(int threshold) {
		Map<VMThread, ContextTree.Node> rawTree = vmmodel.getContextTree().getRawExecutionTreeData();
		for (Map.Entry<VMThread, ContextTree.Node> threadWise : rawTree.entrySet()) {
			VMThread tid = threadWise.getKey();
			dumpContextTree(threadWise.getValue(), "", threshold);
		}
	}

	public void dumpTimingTree(TimingContextTree tree, int threshold) {
		// Any exception while dumping, including a counter of another type failing the cast, is
		// caught and logged with its stack trace.
		try {
			Logger.info("---------------------------------------------------------");
			Logger.info("    Methods timing profiler data dump ");
			Logger.info("---------------------------------------------------------");
			dumpTimingTree(tree, "", threshold);
			Logger.info("---------------------------------------------------------");
			dumpContextTree(threshold);
			Logger.info("---------------------------------------------------------");
		} catch (Exception e) {
			Logger.info("Methods timing data dump error: " + e);
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.info(sw.toString());
		}
	}
}
