/*
 * Reads packets, each with an 8-byte timestamp and a 4-byte total length header, and presents
 * their payloads as one continuous byte stream. packetRemain counts payload bytes left in the
 * current packet. Whenever it reaches zero, the read methods parse the next header, which sets the
 * last timestamp and notifies timestamp listeners. Writes go to the output stream unframed.
 */
package com.oracle.vmagent.proxy.transport;

import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PacketStreamAgentTransport extends AgentTransport {

    protected InputStream is;
    protected OutputStream os;

    /**
     * Payload bytes not yet consumed in the current packet; zero means the next read must parse a
     * header first.
     */
    protected int packetRemain;

    /**
     * Eight timestamp bytes plus four length bytes; the length field counts these too.
     */
    public static final int PACKET_HEADER_SIZE = 12;

    /**
     * Creates PacketStreamAgentTransport for simple aggregated data stream
     *
     * @param is Input Stream
     * @param os Output stream
     */
    public PacketStreamAgentTransport(final InputStream is, final OutputStream os) {
        this.is = is;
        this.os = os;
        stats = new Statistics();
    }

    @Override
    public byte[] read(final byte[] buffer, final int len) throws IOException {
        int readSum = 0;
        while (readSum < len) {
            if (packetRemain == 0) {
                readPacketHeader();
            }
            // Each read is capped at what is left in the packet, so header bytes are never taken
            // as payload; e.g. len 100 with 30 remaining reads at most 30, then the loop parses
            // the next header.
            final int read = is.read(buffer, readSum, len - readSum < packetRemain ? len - readSum : packetRemain);
            if (read < 0) {
                throw new EOFException("EOF");
            }
            readSum += read;
            packetRemain -= read;
        }
        stats.numBytesProcessed += len;
        // The count given by alignment(len) is then discarded through read(), which keeps packet
        // bookkeeping and statistics in step.
        final int toSkip = alignment(len);
        for (int i = 0; i < toSkip; ++i) {
            read();
        }
        return buffer;
    }

    /**
     * Reads exactly len bytes with no packet bookkeeping; headers and whole packets come through
     * here. Chunks of at most 8192 bytes mean a large length allocates only as data actually
     * arrives.
     */
    protected byte[] readBytes(final int len) throws IOException {
        if (len < 0) {
            throw new IOException("wrong length: " + len);
        }
        final int chunkSize = Math.min(len, 8192);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        final byte[] chunk = new byte[chunkSize];
        int readSum = 0;
        while (readSum < len) {
            final int read = is.read(chunk, 0, Math.min(chunkSize, len - readSum));
            if (read < 0) {
                throw new EOFException("EOF");
            }
            out.write(chunk, 0, read);
            readSum += read;
        }
        return out.toByteArray();
    }

    @Override
    protected int read() throws IOException {
        if (packetRemain == 0) {
            readPacketHeader();
        }
        --packetRemain;
        stats.numBytesProcessed++;
        // At end of stream the -1 from the underlying stream is returned to the caller rather than
        // raised as EOFException.
        return is.read();
    }

    protected byte[] readPacket() throws IOException {
        // A whole packet can only be taken on a packet boundary; otherwise payload left from the
        // previous packet would be read as a header.
        if (packetRemain != 0) {
            Logger.error("wrong packet state");
            throw new IOException("wrong packet state");
        }
        readPacketHeader();
        final byte[] b = readBytes(packetRemain);
        packetRemain = 0;
        return b;
    }

    protected void readPacketHeader() throws IOException {
        final long timeStamp = getDWord(readBytes(8), 0);
        setLastTimestamp(timeStamp);
        // The length includes the header, so values under 12 would make packetRemain negative;
        // e.g. length 40 leaves 28 payload bytes.
        final int packetLength = getWord(readBytes(4), 0);
        if (packetLength < PACKET_HEADER_SIZE) {
            Logger.error("wrong packet length: " + packetLength);
            throw new IOException("wrong packet length: " + packetLength);
        }
        packetRemain = packetLength - PACKET_HEADER_SIZE;
        stats.numPacket++;

        for (final TimestampListener listener : timestampListeners) {
            listener.onTimestampUpdate(timeStamp);
        }
    }

    @Override
    public void writeBytes(final byte[] buf, final int len) throws IOException {
        os.write(buf, 0, len);
    }

    @Override
    public void close() throws IOException {
        is.close();
        os.close();
    }
}
