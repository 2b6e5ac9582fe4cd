/*
 * Runs the debugger side of a session on its own thread. It waits on the shared Options monitor
 * until the session is ready or stopped. It then accepts one debugger at a time on the socket
 * opened by the constructor and hands each packet it reads to the VM side. Packets in the other
 * direction arrive through send on the VM side's thread and use the current jdwpConnection.
 */
package com.oracle.kdp.main;

import com.oracle.kdp.Options;
import com.oracle.kdp.classparser.ClassManager;
import com.oracle.kdp.io.JDWPConnection;
import com.oracle.kdp.io.Packet;
import com.oracle.kdp.io.ProxyConnectionException;
import com.oracle.kdp.io.SocketConnection;
import com.oracle.kdp.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Debugger side of a KDP session. Once the VM is up it takes one debugger at a time on the port and
 * passes its packets to the VM; a debugger leaving makes room for the next one.
 */
class DebuggerConnection extends ConnectionBase {
    final ServerSocket serverSocket;

    DebuggerConnection(Options options, ClassManager classManager, KDPMain kdpMain) throws IOException {
        super(options, classManager, kdpMain);
        // Binding here makes an occupied port fail session construction with IOException.
        serverSocket = new ServerSocket(options.localPort);
    }

    public String toString() {
        return "DebuggerConnection";
    }

    /**
     * Passes a packet to the debugger; dropped while none is attached.
     */
    @Override
    public void send(Packet packet) {
        // Reads the volatile field once, so the null check and the send use the same connection
        // even while run clears it.
        JDWPConnection connection = jdwpConnection;
        if (connection == null) {
            Log.LOGN(5, "DebuggerConnection: no debugger, dropped " + packet);
            return;
        }
        try {
            connection.send(packet);
        } catch (IOException e) {
            Log.LOGN(3, "DebuggerConnection: " + e);
        }
    }

    @Override
    public void setStop() {
        super.setStop();
        try {
            // Makes a thread blocked in accept throw, so the loop wakes and sees stopFlag.
            serverSocket.close();
        } catch (IOException e) {
        }
        // Wakes run if it is still waiting for the session to be ready.
        synchronized (options) {
            options.notifyAll();
        }
    }

    public void run() {
        myThread = Thread.currentThread();
        synchronized (options) {
            // Tests stopFlag as well, so setStop ends this wait even if readiness never comes.
            while (!options.isReady() && !stopFlag) {
                try {
                    options.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        while (!stopFlag) {
            try {
                jdwpConnection = SocketConnection.acceptDebugger(serverSocket, this);
                jdwpConnection.start("KDP Debugger Connection Thread");
                Log.LOGN(3, "DebuggerConnection: debugger attached");
                // waitForPacket returns null when the debugger's stream ends or the session stops,
                // which ends this debugger's turn.
                for (Packet packet; (packet = waitForPacket()) != null; ) {
                    kdpMain.vmConnection.send(packet);
                }
                Log.LOGN(3, "DebuggerConnection: debugger detached");
            } catch (IOException e) {
                Log.LOGN(3, "DebuggerConnection: " + e);
            } catch (ProxyConnectionException e) {
                // Stops the VM side; this loop itself goes on until its own stopFlag is set.
                kdpMain.vmConnection.setStop();
            }
            JDWPConnection connection = jdwpConnection;
            // Cleared before closing, so a concurrent send drops packets instead of writing to a
            // closing stream.
            jdwpConnection = null;
            if (connection != null) connection.close();
        }
    }
}
