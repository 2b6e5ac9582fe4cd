package com.oracle.kdp.util;

import java.util.Hashtable;

public class Log {
    public static int verbose=2;
    private static Hashtable thread_to_buffer = new Hashtable(4);

    static Logger logger=new Logger();

    public static void setLevel(int v) {
		verbose=v;
	}
	
    // Append string to the internal buffer, it is not logged until logN is called
    public static void LOG(int level, String msg) {
		if (verbose < level) return;
		StringBuffer sb;
		synchronized (thread_to_buffer) {
			sb = (StringBuffer) thread_to_buffer.get(Thread.currentThread());
			if (sb == null) {
				sb = new StringBuffer(1024);
				thread_to_buffer.put(Thread.currentThread(), sb);
			}
			sb.append(msg);
		}
    }
	
    // Append string to the internal buffer as "Log", and logs the content of the buffer 
    public static void LOGN(int level, Object msg) {
		if (verbose < level) return;
		StringBuffer sb;
		synchronized (thread_to_buffer) {
			// Removing the buffer both flushes it and starts the thread's next message empty.
			sb = (StringBuffer) thread_to_buffer.remove(Thread.currentThread());
			if (sb != null) {
				sb.append(msg);
				logger.log(level, sb.toString());
			} else {
				logger.log(level, msg.toString());
			}
		}
    }


	public static String intToHex(int n) {
		StringBuffer s = new StringBuffer(10);
		s.append("0x");
		s.append(Integer.toHexString(n));
		return s.toString();
	}
	
	public static String longToHex(long n) {
		StringBuffer s = new StringBuffer(18);
		s.append("0x");
		s.append(Long.toHexString(n));
		return s.toString();
	}
}
