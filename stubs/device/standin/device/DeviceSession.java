// Stand-in for the device's VM agent, for running the proxy without a device.
package standin.device;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * One connection to the proxy: the handshake (inside TLS when asked), packets of channel records
 * out, the proxy's 7-byte-header messages in, dispatched to the device by channel.
 */
class DeviceSession {
    static final int SYSTEM = 0x08;
    private static final int OPEN = 1;
    private static final int CLOSE = 2;

    private final StandInDevice device;
    private Socket socket;
    private final OutputStream out;
    private long ticks;
    /** Set by !mute: keep-alive goes unanswered until the session ends. */
    volatile boolean mute;

    DeviceSession(StandInDevice device, Socket socket) throws IOException {
        this.device = device;
        this.socket = socket;
        // no Nagle delay on the small records a debugger exchanges (see DebugBridge)
        socket.setTcpNoDelay(true);
        if (!device.cldcvm) {
            handshake(device.tlsKeyStore != null ? 1 : 0);
            if (device.tlsKeyStore != null) {
                this.socket = secure(socket);
                handshake(1);
            }
        }
        out = this.socket.getOutputStream();
    }

    /**
     * '2', 8, major, minor, build u16, security flags u32; an 8.1 device sends '1' alone.
     */
    private void handshake(int flags) throws IOException {
        byte[] h = device.major == 8 && device.minor == 1 ? new byte[]{'1'}
                : ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) '2').put((byte) 8)
                        .put((byte) device.major).put((byte) device.minor).putShort((short) 0).putInt(flags).array();
        socket.getOutputStream().write(h);
    }

    /**
     * The proxy is the TLS server on the same socket; its certificate must be in the device's key store.
     */
    private Socket secure(Socket plain) throws IOException {
        try (FileInputStream in = new FileInputStream(device.tlsKeyStore)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, device.tlsPassword.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, tmf.getTrustManagers(), null);
            SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
            ssl.startHandshake();
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the proxy's messages (u32 length, u16 session, u8 channel, data) until the connection ends.
     */
    void run() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[7];
        while (true) {
            in.readFully(header);
            byte[] data = new byte[AgentTransport.getWord(header, 0)];
            in.readFully(data);
            device.received(header[6] & 0xFF, data);
        }
    }

    void open(int channel, long hash) throws IOException {
        // the session id is the channel number
        record(channel, SYSTEM, word(OPEN | channel << 16), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(hash).array());
    }

    void close(int channel) throws IOException {
        record(channel, SYSTEM, word(CLOSE), new byte[0]);
    }

    static byte[] word(int w) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(w).array();
    }

    /**
     * One channel record in one packet: type 3 | flags | header words | channel | length, the
     * header, the data, padding to 4 bytes.
     */
    void record(int channel, int flags, byte[] header, byte[] data) throws IOException {
        int headerLength = header == null ? 0 : header.length;
        boolean longData = data.length >= 0xFFFF;
        ByteBuffer b = ByteBuffer.allocate(8 + headerLength + (data.length + 3 & ~3)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(3 | flags | headerLength / 4 << 4 | channel << 8 | (longData ? 0xFFFF : data.length) << 16);
        if (longData) {
            b.putInt(data.length);
        }
        if (header != null) {
            b.put(header);
        }
        b.put(data);
        packet(b.array(), b.position() + 3 & ~3);
    }

    /**
     * Writes a packet: u64 timestamp (microseconds), u32 total length with this 12-byte header, the payload.
     */
    synchronized void packet(byte[] payload, int length) throws IOException {
        out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(ticks = Math.max(ticks + 1, System.nanoTime() / 1000)).putInt(12 + length).array());
        out.write(payload, 0, length);
        out.flush();
    }

    void end() throws IOException {
        Logger.info("Ending the session");
        socket.close();
    }
}
