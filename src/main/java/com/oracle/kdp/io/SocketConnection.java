package com.oracle.kdp.io;

import com.oracle.kdp.Options;
import com.oracle.kdp.main.ConnectionBase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * JDWP over TCP: the "JDWP-Handshake" exchange, then a JDWPConnection on the socket.
 */
public class SocketConnection {
    /**
     * The 14 ASCII bytes both ends of a JDWP connection must exchange.
     */
    static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);

    /**
     * Connects to the VM's JDWP socket; a refused connection throws ConnectException.
     */
    public static JDWPConnection connectToVM(Options options, ConnectionBase owner) throws IOException {
        return open(new Socket(options.getRemoteHost(), options.getRemotePort()), owner, true);
    }

    /**
     * Waits for the next debugger on server and answers its handshake.
     */
    public static JDWPConnection acceptDebugger(ServerSocket server, ConnectionBase owner) throws IOException {
        return open(server.accept(), owner, false);
    }

    private static JDWPConnection open(Socket socket, ConnectionBase owner, boolean initiate) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // The connecting side sends first. The accepting side replies only after it has checked
        // what it received.
        if (initiate) out.write(HANDSHAKE);
        byte[] handshake = new byte[HANDSHAKE.length];
        // Blocks until all 14 bytes arrive; a peer closing early throws EOFException.
        in.readFully(handshake);
        if (!Arrays.equals(handshake, HANDSHAKE)) {
            socket.close();
            throw new IOException("no JDWP handshake from " + socket.getRemoteSocketAddress());
        }
        if (!initiate) out.write(HANDSHAKE);
        // The reader thread is not started here; the caller starts it once it has kept the
        // connection.
        return new JDWPConnection(owner, in, out, socket.getRemoteSocketAddress().toString());
    }
}
