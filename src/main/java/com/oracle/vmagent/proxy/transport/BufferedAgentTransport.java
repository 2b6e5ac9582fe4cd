/*
 * Decouples reading from the wrapped packet stream. A background thread started by the constructor
 * pulls packets into an in-memory pool, reads are served from that pool, and writes go straight
 * through. Timestamps flow from the pool into this object through onTimestampUpdate.
 */
package com.oracle.vmagent.proxy.transport;

import java.io.IOException;

public class BufferedAgentTransport extends AgentTransport implements Runnable, TimestampListener {

    private DataPool pool;
    private final PacketStreamAgentTransport wrappedTransport;

    public BufferedAgentTransport(PacketStreamAgentTransport wrappedTransport) throws IOException {
        this.stats = wrappedTransport.getStatistics();
        this.wrappedTransport = wrappedTransport;
        // The pool is given half the JVM's maximum heap. Registering this object before the thread
        // starts means the first packet's timestamp already reaches it.
        pool = new RAMDataPool(Runtime.getRuntime().maxMemory() / 2);
        pool.addTimestampListener(this);
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] packet = wrappedTransport.readPacket();
                pool.add(packet, wrappedTransport.getLastTimestamp());
            }
        } catch (IOException e) {
            pool.stop();
        }
    }

    @Override
    protected int read() throws IOException {
    	stats.numBytesProcessed++;
        return pool.read();
    }

    @Override
    public int readWord() throws IOException {
    	stats.numBytesProcessed += 4;
        return pool.readWord();
    }

    @Override
    public byte[] read(byte[] buf, int length) throws IOException {
        // Skips the padding after the payload so the next read starts on a 4-byte boundary; for
        // length 5, it reads 5 bytes, discards 3 and counts 8 in the statistics.
        int alignment = alignment(length);
        stats.numBytesProcessed += length + alignment;
        pool.read(buf, length);
        for (int i = 0; i < alignment; ++i) {
            pool.read();
        }
        return buf;
    }

    @Override
    public void writeBytes(byte[] bytes, int length) throws IOException {
        wrappedTransport.writeBytes(bytes, length);
    }

    @Override
    public void addTimestampListener(TimestampListener listener) {
        pool.addTimestampListener(listener);
    }

    @Override
    public void onTimestampUpdate(long lastTimestamp) {
        setLastTimestamp(lastTimestamp);
    }

    @Override
    public void close() throws IOException {
        wrappedTransport.close();
    }
}
