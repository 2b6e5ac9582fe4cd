package com.oracle.kdp.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One JDWP packet as on the wire: length u4, id u4, flags u1 (0x80 reply), then command set u1 and
 * command u1, or error code u2, then the data.
 */
public class Packet {
    /**
     * length 4 + id 4 + flags 1 + command set and command (or error code) 2.
     */
    static final int HEADER_SIZE = 11;
    final byte[] bytes;
    private final ByteBuffer buffer;

    Packet(byte[] bytes) {
        this.bytes = bytes;
        buffer = ByteBuffer.wrap(bytes);
    }

    /**
     * A command packet without data.
     */
    public static Packet command(int id, int commandSet, int command) {
        // The length equals the header size because there is no data; flags 0 marks a command.
        return new Packet(ByteBuffer.allocate(HEADER_SIZE).putInt(HEADER_SIZE).putInt(id).put((byte) 0)
                .put((byte) commandSet).put((byte) command).array());
    }

    /**
     * Reads the next packet, framed by its length; null at end of stream before its first byte.
     */
    static Packet read(DataInputStream in) throws IOException {
        int length;
        try {
            // End of stream here means a clean end; end of stream inside a packet makes readFully
            // throw EOFException.
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] bytes = new byte[length];
        // The length is written back so that bytes holds the packet exactly as on the wire and can
        // be forwarded unchanged. For example, a length of 11 reads 7 more bytes.
        ByteBuffer.wrap(bytes).putInt(length);
        in.readFully(bytes, 4, length - 4);
        return new Packet(bytes);
    }

    public int getId() {
        return buffer.getInt(4);
    }

    public boolean isReply() {
        return (bytes[8] & 0x80) != 0;
    }

    public int getErrorCode() {
        // Meaningful only for replies; in a command these bytes are the command set and command.
        return buffer.getShort(9);
    }

    /**
     * The JDWP string (u4 length, UTF-8 bytes) at offset off of the data.
     */
    public String getString(int off) {
        // At offset 0 the length is in bytes 11..14 and the text starts at byte 15.
        return new String(bytes, HEADER_SIZE + off + 4, buffer.getInt(HEADER_SIZE + off), StandardCharsets.UTF_8);
    }

    public String toString() {
        return (isReply() ? "reply id=" + getId() + " error=" + getErrorCode()
                : "command id=" + getId() + " " + bytes[9] + "/" + bytes[10]) + " length=" + bytes.length;
    }
}
