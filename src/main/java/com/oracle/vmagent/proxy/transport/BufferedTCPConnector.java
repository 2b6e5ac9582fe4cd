/*
 * Serves one TCP client at a time on a fixed port and buffers outgoing data while no client is
 * connected. A background thread accepts a client and flushes queued packets under sendLock. It
 * then blocks in the subclass's processInputStream until that returns, and accepts again while
 * acceptNextOnDisconnect is true. Writes go to the socket when a stream is present; otherwise, or
 * after a failed send, they join a queue trimmed to threshold bytes by dropping the oldest
 * packets.
 */
package com.oracle.vmagent.proxy.transport;

import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

public abstract class BufferedTCPConnector implements Runnable {

    private final ServerSocket serverSocket;

    private Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;

    public boolean acceptNextOnDisconnect = true;

    public int threshold = 1024 * 1024; // 1 MB

    /**
     * Holds the caller's array by reference, so changes to that array before sending alter the
     * queued data.
     */
    static class PendingPacket {
        byte[] buffer;
        int length;

        public PendingPacket(byte buffer[], int length) {
            this.buffer = buffer;
            this.length = length;
        }
    }

    LinkedList<PendingPacket> pendingPackets = new LinkedList<>();
    private final Object sendLock = new Object();

    public BufferedTCPConnector(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        new Thread(this).start();
    }

    /**
     * Drops packets from the head, so the newest data survives. With the 1 MB limit, two queued
     * packets of 600 KB total 1.2 MB, so the first is dropped; a single packet over the limit is
     * dropped too.
     */
    void thresholdCut() {
        int totalSize = 0;
        for (PendingPacket packet : pendingPackets) {
            totalSize += packet.length;
        }

        while (totalSize > threshold) {
            PendingPacket packet = pendingPackets.removeFirst();
            totalSize -= packet.length;
        }
    }

    public void write(byte[] bytes, int length) throws IOException {
        synchronized (sendLock) {
            if (outputStream == null) {
                pendingPackets.add(new PendingPacket(bytes, length));
                thresholdCut();
            } else {
                try {
                    sendInternal(bytes, length);
                } catch (IOException e) {
                    // The client has gone: the packet waits for the next one.
                    outputStream = null;
                    // Re-entering write under the same lock works because monitors are reentrant;
                    // with outputStream now null, the packet is queued.
                    write(bytes, length);
                }
            }
        }
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, buffer.length);
    }

    public void write(String string) throws IOException {
        // Appends a newline and encodes the string with the platform default charset.
        write((string + "\n").getBytes());
    }

    public int read(byte[] buf) throws IOException {
        // inputStream is set only in run, so this needs an accepted client.
        return inputStream.read(buf);
    }

    public void close() throws IOException {
        if (socket != null) {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            socket.close();
        }
        serverSocket.close();
    }

    @Override
    public void run() {
        try {
            do {
                Logger.info("Waiting for connection on port " + serverSocket.getLocalPort());
                socket = serverSocket.accept();
                Logger.info("Socket accepted " + socket.toString());
                inputStream = socket.getInputStream();
                synchronized (sendLock) {
                    // Setting the stream and flushing the queue under sendLock stops concurrent
                    // writes from going out ahead of older queued packets.
                    outputStream = socket.getOutputStream();
                    sendPendingPackets();
                }
                processInputStream();
            } while (acceptNextOnDisconnect);
        } catch (Throwable e) {
            if (socket != null) {// errors before any connection was accepted are not logged
                Logger.error("Debugger proxy failed due to " + e.toString());
            }
        }
    }

    public abstract void processInputStream() throws IOException;

    private void sendPendingPackets() throws IOException {
        Logger.debug("Sending pending packets...");
        synchronized (sendLock) {
            PendingPacket packet;
            while ((packet = pendingPackets.poll()) != null) {
                sendInternal(packet.buffer, packet.length);
            }
        }
    }

    private void sendInternal(byte bytes[], int length) throws IOException {
        synchronized (sendLock) {
            outputStream.write(bytes, 0, length);
        }
    }
}
