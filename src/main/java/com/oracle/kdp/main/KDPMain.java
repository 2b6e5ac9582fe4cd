package com.oracle.kdp.main;

import com.oracle.kdp.Options;
import com.oracle.kdp.VMDebugConnection;
import com.oracle.kdp.classparser.ClassManager;

import java.io.IOException;

/**
 * One KDP session: the debugger side and the VM side of one connection of the VM, each on its own
 * thread. The VM side stopping stops the debugger side too.
 */
public class KDPMain {
    final VMDebugConnection vmDebugConnection;
    final DebuggerConnection debuggerConnection;
    final VMConnection vmConnection;
    private final Thread debuggerThread;

    /**
     * Opens the debugger port options.localPort and starts both sides.
     */
    public KDPMain(Options options, ClassManager classManager, VMDebugConnection vmDebugConnection) throws IOException {
        this.vmDebugConnection = vmDebugConnection;
        // Created first because its constructor binds the debugger port, so a busy port fails the
        // session before any thread runs.
        debuggerConnection = new DebuggerConnection(options, classManager, this);
        vmConnection = new VMConnection(options, classManager, this);
        // The thread is kept so that stop can join it.
        debuggerThread = start(debuggerConnection, "KDP Debugger Connection");
        start(vmConnection, "KDP VM Connection");
    }

    private static Thread start(Runnable connection, String name) {
        Thread thread = new Thread(connection, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public ConnectionBase getDebuggerConnection() {
        return debuggerConnection;
    }

    public VMDebugConnection getVMDebugConnection() {
        return vmDebugConnection;
    }

    /**
     * True once the VM side took up a VM stream or stopped, so a new VM connection needs a new session.
     */
    public boolean isUsed() {
        return vmConnection.jdwpConnection != null || vmConnection.stopFlag;
    }

    /**
     * Stops both sides, a VM side still waiting for the VM too. Returns once the debugger side's
     * thread has ended, for only then is its port free for the next session; the VM side may
     * still be stopping itself.
     */
    public void stop() {
        // The stop flags are set before the notify below, so a VM side woken from its wait on
        // vmDebugConnection sees that it was stopped.
        vmConnection.setStop();
        debuggerConnection.setStop();
        synchronized (vmDebugConnection) {
            vmDebugConnection.notifyAll();
        }
        try {
            // An interrupt ends the wait early.
            debuggerThread.join();
        } catch (InterruptedException e) {
        }
    }
}
