package com.oracle.kdp.main;

import com.oracle.kdp.Options;
import com.oracle.kdp.classparser.ClassManager;
import com.oracle.kdp.io.JDWPConnection;
import com.oracle.kdp.io.Packet;
import com.oracle.kdp.io.ProxyConnectionException;
import com.oracle.kdp.util.Log;

/**
 * Handles what the VM sends: checks at connect time that a JDWP agent answers, then passes every
 * packet on to the debugger. The VM answers all commands itself, so the class path is not needed.
 */
public class VMCommandProcessor {
    /**
     * Id of KDP's own VirtualMachine.Version command, sent before any debugger is let in.
     */
    static final int VERSION_ID = 1;
    final VMConnection vmConnection;
    final ConnectionBase debuggerConnection;

    public VMCommandProcessor(Options options, VMConnection vmConnection, JDWPConnection jdwpConnection,
                              ClassManager classManager, ConnectionBase debuggerConnection) {
        this.vmConnection = vmConnection;
        this.debuggerConnection = debuggerConnection;
    }

    /**
     * Asks the VM for VirtualMachine.Version and logs it; packets ahead of the reply (the VM start
     * event) are processed as usual.
     */
    boolean handshake() throws ProxyConnectionException {
        // JDWP command set 1, command 1 is VirtualMachine.Version.
        vmConnection.send(Packet.command(VERSION_ID, 1, 1));
        for (Packet packet; (packet = vmConnection.waitForPacket()) != null; ) {
            // The Version reply's data starts with the VM's description string, so the string at
            // offset 0 is that description.
            if (packet.isReply() && packet.getId() == VERSION_ID) {
                if (packet.getErrorCode() != 0) return false;
                Log.LOGN(3, "VMConnection: " + packet.getString(0));
                return true;
            }
            // Other packets go on to the debugger side, which drops them while no debugger is
            // attached.
            process(packet);
        }
        // Reached when the stream ends or the side is stopped before the reply arrives.
        return false;
    }

    void process(Packet packet) throws ProxyConnectionException {
        debuggerConnection.send(packet);
    }
}
