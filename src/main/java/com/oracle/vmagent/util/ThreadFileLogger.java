package com.oracle.vmagent.util;

import java.io.IOException;
import java.util.LinkedList;

public class ThreadFileLogger extends FileLogger implements Runnable {
    LinkedList<byte[]> fifo = new LinkedList<byte[]>();

    public ThreadFileLogger(String d, String n) {
        super(d, n);

        // The writer thread starts inside the constructor and loops forever, so each instance
        // keeps a live thread for the life of the process.
        new Thread(this).start();
    }

    public void notBlockingWrite(byte[] buff) {
        // Writes are dropped silently when there is no open output file.
        if (fout == null)
            return;

        synchronized (fifo) {
            fifo.add(buff);
            fifo.notify();
        }
    }

    public void run() {
        // worker thread that gets work from queue and writes to disk
        while (true) {
            byte[] buff;
            synchronized (fifo) {
                // A single wait with no recheck: a spurious or interrupted wakeup on an empty
                // queue makes remove() throw.
                if (fifo.peek() == null) {
                    try {
                        fifo.wait();
                    } catch (InterruptedException e) {
                    }
                }
                buff = fifo.remove();
            }
            try {
                bout.write(buff, 0, buff.length);
            } catch (IOException iox) {
                Logger.error("ThreadFileLogger write error:" + iox);
            }
        }
    }
}
