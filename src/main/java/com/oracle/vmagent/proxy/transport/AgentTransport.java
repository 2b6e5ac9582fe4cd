/*
 * Base for transports that carry the agent's little-endian word protocol. Subclasses supply raw
 * reads and writes, while this class decodes 32- and 64-bit values, computes 4-byte alignment
 * padding and writes 7-byte packet headers. It also holds the last timestamp, timestamp listeners
 * and shared statistics.
 */
package com.oracle.vmagent.proxy.transport;

import com.oracle.vmagent.util.Statistics;

import java.io.IOException;
import java.util.LinkedList;

public abstract class AgentTransport {

    protected static final boolean littleEndian = true;
    private long lastTimestamp;

    public static boolean isLittleEndian() {
        return littleEndian;
    }

    public static int getWord(byte[] data, int offset) {
        // The lower three bytes are masked but the top byte is not, so its sign carries into the
        // result: bytes 01 00 00 80 give a negative int.
        return (data[offset + 3] << 24) + ((0xFF & data[offset + 2]) << 16) + ((0xFF & data[offset + 1]) << 8) + (0xFF & data[offset]);
    }

    public static long getDWord(byte[] data, int offset) {
        long phi = (long) getWord(data, offset + 4) << 32;
        // The low word is masked to unsigned, so its sign bit cannot subtract from the high word.
        return phi + (getWord(data, offset) & 0xFFFFFFFFL);
    }

    static int alignment(int numBytes) {
        // Returns the padding needed to reach the next multiple of 4: 5 gives 3, and 8 gives 0.
        return ((numBytes + 3) & ~3) - numBytes;
    }

    protected abstract int read() throws IOException;

    public abstract byte[] read(byte[] buf, int length) throws IOException;

    /**
     * Allocates a fresh buffer of exactly length bytes for the subclass to fill.
     */
    public byte[] read(int length) throws IOException {
        return read(new byte[length], length);
    }

    public int readWord() throws IOException {
        return getWord(read(4), 0);
    }

    /**
     * The header is 7 bytes: data size as 4 little-endian bytes, the low 16 bits of sessionId, and the
     * low byte of channel, with no padding.
     */
    public void writeInputPacketHeader(int channel, int sessionId, int dataSize) throws IOException {
        final byte[] buffer = new byte[7];

        final int b0 = dataSize & 0xFF;
        final int b1 = (dataSize >> 8) & 0xFF;
        final int b2 = (dataSize >> 16) & 0xFF;
        final int b3 = (dataSize >> 24) & 0xFF;

        buffer[0] = (byte)b0;
        buffer[1] = (byte)b1;
        buffer[2] = (byte)b2;
        buffer[3] = (byte)b3;

        final int lo = sessionId & 0xFF;
        final int hi = (sessionId >> 8) & 0xFF;

        buffer[4] = (byte)lo;
        buffer[5] = (byte)hi;

        buffer[6] = (byte)(channel & 0xFF);

        writeBytes(buffer, buffer.length);
    }

    public abstract void writeBytes(byte[] bytes, int length) throws IOException;

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * BufferedAgentTransport overrides addTimestampListener, so its listeners go to its pool
     * instead of this list.
     */
    LinkedList<TimestampListener> timestampListeners = new LinkedList<>();

    public void addTimestampListener(TimestampListener listener) {
        timestampListeners.add(listener);
    }

    protected Statistics stats;

    public void setStatistics(Statistics stats) {
        this.stats = stats;
    }

    public Statistics getStatistics() {
        return this.stats;
    }

    public abstract void close() throws IOException;
}
