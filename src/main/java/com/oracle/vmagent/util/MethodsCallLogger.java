/*
 * Writes one line per method entry and exit to a FileLogger, indented by the call depth of the
 * current thread. The depth is kept in call_depth under the key (task_id<<22)+thread_id, and
 * threadSwitch sets both ids, so each event is charged to the thread switched to last. vmDispose
 * checks that every depth is back to -1, then closes the file and clears the map.
 */
package com.oracle.vmagent.util;

import com.oracle.vmagent.vmmodel.MethodListener;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MethodsCallLogger implements MethodListener {
	
	private FileLogger log;
	
	public MethodsCallLogger(String path, String file) {
		try{
			log = new FileLogger(path, file);
			log.open();
		}catch(Exception e){
			Logger.error("MethodsCallLogger init error: " + e);
		}
	}
	
	/**
	 * Only this initializer sets it, so methodEntry always writes the form without the address.
	 */
	private boolean printFull = false;
	public HashMap<Integer, Integer> call_depth = new HashMap<Integer, Integer>();
	
	/**
	 * A missing key counts as -1, so a thread's first entry gets depth 0 and an empty indent, and
	 * the next entry gets depth 1 and one space.
	 */
	protected String tab_inc() {
		Integer d = call_depth.remove((task_id<<22) + thread_id);
		int depth = (d == null) ? -1 : d.intValue();
		depth++;
		byte[] ba = new byte[depth];
		Arrays.fill(ba, (byte)' ');
		call_depth.put((task_id<<22) + thread_id, depth);
		return new String(ba);
	}

	/**
	 * Returns the indent for the current depth before lowering it, so an exit line lines up with
	 * its entry: depth 1 gives one space and stores 0. A missing or negative depth is reported and
	 * treated as 0, which stores -1.
	 */
	protected String tab_dec() {
		Integer d = call_depth.remove((task_id<<22) + thread_id);
		int depth = (d == null) ? -1 : d.intValue();
		if(depth < 0){
			log.write("ASSERTION: method_exit events count is greater than method_enter ones");
			Logger.error("ASSERTION: method_exit events count is greater than method_enter ones");
			depth = 0;
		}
		byte[] ba = new byte[depth];
		depth--;
		Arrays.fill(ba, (byte)' ');
		call_depth.put((task_id<<22) + thread_id, depth);
		return new String(ba);
	}
	
	@Override
	public void methodEntry(VMMethod method) {
		String address = "[" + ((method == null) ? "" : Integer.toHexString(method.getAddress())) + "] ";
		if(printFull) {
			log.write("" + task_id + "." + thread_id + " -> " + tab_inc() + address +
					((method == null) ? "" : method.getFullName()));
		}
		else {
			log.write("" + task_id + "." + thread_id + " " + tab_inc() +
					((method == null) ? "" : method.getFullName()));
		}
	}
	
	@Override
	public void methodExit() {
		log.write("" + task_id + "." + thread_id + " " + tab_dec() + ".");
		
	}
	
	public int task_id = 1, thread_id = 0;
	@Override
	public void threadSwitch(VMThread currentThread) {
		thread_id = currentThread.getThreadId();
		task_id = currentThread.getTaskId();
		
	}
	

	@Override
	public void vmSleep() {
	}

	@Override
	public void vmDispose() {
		for (Map.Entry<Integer, Integer> entry : call_depth.entrySet()) {
			if(entry.getValue() != -1){
				log.write("ASSERTION: call stack is not empty on VM_DISPOSE");
				Logger.error("ASSERTION: call stack is not empty on VM_DISPOSE");
			}
		}
		log.close();
		call_depth.clear();
	}
}
