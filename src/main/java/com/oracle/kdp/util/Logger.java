/*
 * Sends log lines to the log4j logger named "kdp" through reflection when org.apache.log4j.Logger
 * can be loaded, and to standard output otherwise. The constructor also raises Log's verbosity to
 * match the most detailed level log4j has enabled.
 */
package com.oracle.kdp.util;

import java.lang.reflect.Method;

class Logger {
	
	Object logger4j;
	Method infoMethod, debugMethod, traceMethod;
	
	/**
	 * Upper bounds used by log: levels up to 3 go to info, 4 to 6 go to debug, and anything above
	 * 6 goes to trace; level 5, for example, goes to debug.
	 */
	static final int KDP_INFO_LEVEL = 3;
	static final int KDP_DEBUG_LEVEL = 6;
	static final int KDP_TRACE_LEVEL = 9;
	
	public Logger() {
		try {
			Class clazz = Class.forName("org.apache.log4j.Logger");
			if (clazz != null) {
				// initialize the logger
				logger4j = clazz.getMethod("getLogger", 
						new Class[]{String.class}).invoke(clazz, 
								new Object[]{"kdp"});
				Class [] paramType = new Class[1];
				paramType[0] = Object.class;
				infoMethod = clazz.getMethod("info", paramType);
				debugMethod = clazz.getMethod("debug", paramType);
				traceMethod = clazz.getMethod("trace", paramType);
				Object result;
				Class [] classes = new Class[0];
				result = clazz.getMethod("isInfoEnabled", classes).invoke(logger4j);
				// The checks run from least to most detailed, so the last enabled one wins; with
				// trace enabled, Log.verbose ends at 9. If none is enabled, verbose keeps its
				// value.
				if (((Boolean)result).booleanValue()) Log.setLevel(KDP_INFO_LEVEL);
				result = clazz.getMethod("isDebugEnabled", classes).invoke(logger4j);
				if (((Boolean)result).booleanValue()) Log.setLevel(KDP_DEBUG_LEVEL);
				result = clazz.getMethod("isTraceEnabled", classes).invoke(logger4j);
				if (((Boolean)result).booleanValue()) Log.setLevel(KDP_TRACE_LEVEL);
			}
		} catch (Exception e) {
			// Any reflection failure, including a missing log4j class, makes log fall back to
			// System.out.
			logger4j = null;
		}
	}
	
	public void log(int level, String msg) {
		if (logger4j != null) {
			try {
				if (level <= KDP_INFO_LEVEL)
					infoMethod.invoke(logger4j, new Object[]{msg});
				else if (level <= KDP_DEBUG_LEVEL)
					debugMethod.invoke(logger4j, new Object[]{msg});
				else 
					traceMethod.invoke(logger4j, new Object[]{msg});
			} catch (Exception e) {
			}
		} else {
			System.out.println(msg);
		}
	}
}
