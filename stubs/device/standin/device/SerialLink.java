// Stand-in for the device's serial side: the proxy's frames over a pseudo-terminal, the packet stream back unframed.
package standin.device;

import com.oracle.vmagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The device end of a serial line, e.g. one end of {@code socat pty,raw,echo=0,link=dev pty,raw,echo=0,link=host}.
 * Answers every frame of the proxy ({@code DF 9A ED CC}, cmd, frame# u16, len u16, payload): DE with
 * the device id, C0 with the version and then a fresh session, DA with DB (the payloads make the
 * proxy's message stream), AA with AB. The session's packets go out unframed, a device preamble in
 * them followed by {@code DA 00 00 00 00}.
 */
class SerialLink {
    private static final byte[] HOST = {(byte) 0xDF, (byte) 0x9A, (byte) 0xED, (byte) 0xCC};
    private static final byte[] DEVICE = {(byte) 0xDF, (byte) 0x9A, (byte) 0xED, (byte) 0xD6};
    private static final byte[] ESCAPE = {(byte) 0xDA, 0, 0, 0, 0};

    private final StandInDevice device;
    private final String path;
    private OutputStream wire;
    /** Device preamble bytes the wire ends with, matched the way the proxy's reader matches them. */
    private int matched;
    private Port port;
    private Thread serving;

    SerialLink(StandInDevice device, String path) {
        this.device = device;
        this.path = path;
        // no '2' handshake on the serial line: the C0 answer carries the version
        device.cldcvm = true;
    }

    /**
     * Reads the proxy's frames until the pseudo-terminal goes away; the proxy may close and open
     * its end any number of times.
     */
    void run() throws IOException, InterruptedException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            DataInputStream in = new DataInputStream(new FileInputStream(file.getFD()));
            wire = new FileOutputStream(file.getFD());
            Logger.info("Device " + device.id() + " waiting for the proxy on " + path);
            for (int m = 0; ; ) {
                int b = in.readUnsignedByte();
                m = b == (HOST[m] & 0xFF) ? m + 1 : b == 0xDF ? 1 : 0;
                if (m < HOST.length) {
                    continue;
                }
                m = 0;
                int cmd = in.readUnsignedByte();
                int frame = in.readUnsignedShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                for (int i = 0, p = 0; i < payload.length; i++) {
                    payload[i] = in.readByte();
                    // the proxy's count: a byte off the preamble starts again from its first byte
                    p = payload[i] == DEVICE[p] ? p + 1 : 0;
                    if (p == DEVICE.length) {
                        in.readByte(); // the EC the proxy puts after a device preamble, not in len
                        p = 0;
                    }
                }
                frame(cmd, frame, payload);
            }
        }
    }

    private void frame(int cmd, int frame, byte[] payload) throws IOException, InterruptedException {
        Logger.debug("Frame %02X #%d, %d bytes", cmd, frame, payload.length);
        switch (cmd) {
            case 0xDE:
                send(cmd | 1, frame, device.id().getBytes(StandardCharsets.UTF_8));
                break;
            case 0xC0:
                endSession();
                send(cmd | 1, frame, new byte[]{(byte) device.major, (byte) device.minor, 0, 0});
                // after the answer: the proxy drops what came before it
                Port p = port = new Port();
                serving = new Thread(() -> device.serve(p), "Serial session");
                serving.start();
                break;
            case 0xDA:
                send(cmd | 1, frame, new byte[0]);
                if (port != null) {
                    try {
                        port.data.write(payload);
                        port.data.flush(); // wakes the session's read now, not within a second
                    } catch (IOException e) {
                        Logger.info("Data after the session ended: " + e);
                    }
                }
                break;
            default:
                send(cmd | 1, frame, new byte[0]);
        }
    }

    private void endSession() throws IOException, InterruptedException {
        if (port != null) {
            port.closed = true;
            port.data.close();
            serving.join();
            port = null;
        }
    }

    /**
     * A device frame: {@code DF 9A ED D6}, cmd, frame#, len, payload.
     */
    private synchronized void send(int cmd, int frame, byte[] payload) throws IOException {
        wire.write(ByteBuffer.allocate(9 + payload.length).put(DEVICE).put((byte) cmd).putShort((short) frame)
                .putShort((short) payload.length).put(payload).array());
        wire.flush();
        matched = 0;
    }

    /**
     * Writes stream bytes, each device preamble in them (across writes too) followed by the DA escape.
     */
    private synchronized void stream(byte[] data, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 16);
        for (int i = 0; i < length; i++) {
            out.write(data[i]);
            matched = data[i] == DEVICE[matched] ? matched + 1 : data[i] == DEVICE[0] ? 1 : 0;
            if (matched == DEVICE.length) {
                out.write(ESCAPE);
                matched = 0;
            }
        }
        wire.write(out.toByteArray());
        wire.flush();
    }

    /**
     * One session's side of the line, as the socket DeviceSession reads and writes: in, the DA
     * payloads; out, packets sent whole on each flush. Closing it ends the session; the device ends
     * one with a DC frame.
     */
    private class Port extends Socket {
        final PipedOutputStream data = new PipedOutputStream();
        final InputStream in = new PipedInputStream(data, 65536);
        volatile boolean closed;
        final OutputStream out = new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() throws IOException {
                if (closed) {
                    throw new IOException("Session ended");
                }
                stream(buf, count);
                reset();
            }
        };

        Port() throws IOException {
        }

        /**
         * Unlike Socket, which throws on an unconnected socket, this returns the pipe of DA
         * payloads even though the port never connects.
         */
        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        /**
         * This ignores the flag, unlike Socket, which turns Nagle's algorithm off or on for its
         * connection.
         */
        @Override
        public void setTcpNoDelay(boolean on) {
        }

        /**
         * Socket's own close never runs here, so isClosed() keeps returning false.
         */
        @Override
        public synchronized void close() throws IOException {
            if (!closed) {
                closed = true;
                send(0xDC, 0, new byte[0]);
            }
            data.close();
        }

        /**
         * This gives the pseudo-terminal path, where Socket gives its address and ports, or
         * "unconnected".
         */
        @Override
        public String toString() {
            return path;
        }
    }
}
