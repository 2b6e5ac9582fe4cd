package com.oracle.kdp.io;

import com.oracle.kdp.main.ConnectionBase;
import com.oracle.kdp.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A JDWP byte stream after the handshake. Its thread frames the input into packets for the owner,
 * ending with null; send writes each packet with one write call.
 */
public class JDWPConnection implements Runnable {
    final ConnectionBase owner;
    final DataInputStream in;
    final OutputStream out;
    final String peer;

    /**
     * peer names the other end in the log.
     */
    public JDWPConnection(ConnectionBase owner, InputStream in, OutputStream out, String peer) {
        this.owner = owner;
        this.in = new DataInputStream(in);
        this.out = out;
        this.peer = peer;
    }

    public void start(String threadName) {
        Thread thread = new Thread(this, threadName);
        // A daemon thread, so an open stream does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized so that packets sent from different threads are never interleaved; one write
     * per packet matches the VM channel's one-packet-per-write rule.
     */
    public synchronized void send(Packet packet) throws IOException {
        Log.LOGN(6, owner + " " + peer + " <- " + packet);
        out.write(packet.bytes);
        out.flush();
    }

    /**
     * Closing the input ends the reader thread's loop, which then delivers null to the owner.
     */
    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            // Packets reach the owner in wire order, all from this one thread.
            for (Packet packet; (packet = Packet.read(in)) != null; ) {
                Log.LOGN(6, owner + " " + peer + " -> " + packet);
                owner.received(packet);
            }
        } catch (IOException e) {
            Log.LOGN(3, owner + " " + peer + ": " + e);
        }
        // Delivered once, whether the stream ended or failed, so the owner's waitForPacket returns
        // null.
        owner.received(null);
    }
}
