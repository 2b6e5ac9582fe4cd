package com.oracle.vmagent.util;

import java.io.IOException;
import java.util.LinkedList;

public class ThreadFileLogger extends FileLogger implements Runnable {
    LinkedList<byte[]> fifo = new LinkedList<byte[]>();

    public ThreadFileLogger(String d, String n) {
        super(d, n);

        // The writer thread starts inside the constructor and loops forever; it is a daemon, so it
        // does not keep the process alive, and close() lets it write what is queued first.
        Thread writer = new Thread(this);
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Waits until the writer thread has written every queued buffer, then closes the file.
     */
    public void close() {
        synchronized (fifo) {
            while (fifo.peek() != null) {
                try {
                    fifo.wait();
                } catch (InterruptedException e) {
                }
            }
            super.close();
        }
    }

    public void notBlockingWrite(byte[] buff) {
        // Writes are dropped silently when there is no open output file.
        if (fout == null)
            return;

        synchronized (fifo) {
            fifo.add(buff);
            fifo.notifyAll();
        }
    }

    public void run() {
        // worker thread that gets work from queue and writes to disk
        while (true) {
            synchronized (fifo) {
                while (fifo.peek() == null) {
                    try {
                        fifo.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Written while holding the queue, so a close() waiting for an empty queue finds
                // the last buffer already in bout.
                byte[] buff = fifo.remove();
                try {
                    bout.write(buff, 0, buff.length);
                } catch (IOException iox) {
                    Logger.error("ThreadFileLogger write error:" + iox);
                }
                fifo.notifyAll();
            }
        }
    }
}
