package com.oracle.kdp.main;

import com.oracle.kdp.Options;
import com.oracle.kdp.classparser.ClassManager;
import com.oracle.kdp.io.JDWPConnection;
import com.oracle.kdp.io.Packet;
import com.oracle.kdp.io.ProxyConnectionException;

import java.util.LinkedList;

/**
 * One side of a KDP session, run on its own thread. Packets its JDWPConnection reads queue up here
 * until the thread takes them with waitForPacket.
 */
public abstract class ConnectionBase implements Runnable {
    final Options options;
    final ClassManager classManager;
    final KDPMain kdpMain;
    Thread myThread;
    /**
     * Volatile because it is set on this side's thread but read and closed from setStop and send
     * on other threads.
     */
    volatile JDWPConnection jdwpConnection;
    volatile boolean stopFlag;
    boolean Ready;
    /**
     * Guarded by its own monitor, not this object's, so queuing packets does not contend with
     * waits for readiness.
     */
    private final LinkedList<Packet> packets = new LinkedList<>();

    public ConnectionBase(Options options, ClassManager classManager, KDPMain kdpMain) {
        this.options = options;
        this.classManager = classManager;
        this.kdpMain = kdpMain;
    }

    public abstract void send(Packet packet) throws ProxyConnectionException;

    /**
     * Ends the thread's waits and closes the stream.
     */
    public void setStop() {
        stopFlag = true;
        // A local copy, because the field may be reset to null between the check and the close.
        JDWPConnection connection = jdwpConnection;
        if (connection != null) connection.close();
        // Wakes both kinds of waiters: those on this object (readiness) and those on the packet
        // queue.
        synchronized (this) {
            notifyAll();
        }
        synchronized (packets) {
            packets.notifyAll();
        }
    }

    synchronized void setReady() {
        Ready = true;
        notifyAll();
    }

    /**
     * Queues a packet read from the stream; null marks the end of the stream.
     */
    public void received(Packet packet) {
        synchronized (packets) {
            // Null is queued like a packet, so it is taken only after the packets read before it.
            packets.add(packet);
            packets.notifyAll();
        }
    }

    /**
     * The next packet read, or null at the end of the stream or once stopped.
     */
    Packet waitForPacket() {
        synchronized (packets) {
            while (packets.isEmpty() && !stopFlag) {
                try {
                    packets.wait();
                } catch (InterruptedException e) {
                }
            }
            // A stop wins over queued packets: those still waiting are never returned. A queued
            // null also returns null.
            return stopFlag ? null : packets.removeFirst();
        }
    }
}
