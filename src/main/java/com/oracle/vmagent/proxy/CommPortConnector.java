/*
 * Connects the agent proxy to a device over a serial port by running a small framed protocol on
 * top of the raw byte stream. connectTransport and handshake build a CommPortConnection, which
 * opens the port and starts a writer thread and a reader thread. Callers queue commands or data
 * chunks; the writer sends one frame at a time and waits for its response, while the reader splits
 * incoming bytes into plain data, put in an in-memory queue, and device frames, which answer the
 * active command or carry device commands. The agent transport reads and writes through stream
 * wrappers over those queues. A connection moves from opened to connected to disconnected, and a
 * disconnected one is replaced rather than reused.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.proxy.transport.CommPort;
import com.oracle.vmagent.proxy.transport.PacketStreamAgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds at most one CommPortConnection at a time; connection, deviceId and baudRate are plain
 * fields used both by callers and by the connection's own threads.
 */
public class CommPortConnector extends ProxyConnector {

    // Reconnecting period in milliseconds
    static final int RECONNECT_PERIOD = 1000;

    private final String portName;
    /**
     * Not final: setBaudRate can change it, but only connections created afterwards use the new
     * value, because the rate is passed when a CommPortConnection is built.
     */
    private int baudRate;
    /**
     * Set from the DETECT response in detect; stays null until a device has been detected, which
     * is what deviceKnown reports.
     */
    private String deviceId;

    /**
     * Current link; a new one is created whenever this is null or disconnected, so a closed
     * connection is never reopened.
     */
    private CommPortConnection connection;
    private final static int flowControl = 0;

    /**
     * Written at the start of every frame the host sends.
     */
    private static final byte[] PREAMBLE_HOST = new byte[]{
        (byte) 0xdf, (byte) 0x9a, (byte) 0xed, (byte) 0xcc
    };
    /**
     * Marks the start of a frame in the bytes read from the device, with all other bytes being
     * plain data; when the host sends a payload containing this sequence, transformPayload adds an
     * ESCAPE_CMD byte after it.
     */
    private static final byte[] PREAMBLE_DEVICE = new byte[]{
        (byte) 0xdf, (byte) 0x9a, (byte) 0xed, (byte) 0xd6
    };

    private static final int CMD_HEADER_LEN = 2;
    private static final int CMD_CODE_OFF = 0;
    private static final int CMD_SIZE_OFF = 1;

    /**
     * Connection life cycle: a new connection is opened, becomes connected after a successful
     * CONNECT exchange, and ends disconnected after close; these values are compared directly
     * against CommPortConnection.state.
     */
    private static final int CONNECTION_STATE_OPENNED = 0;
    private static final int CONNECTION_STATE_CONNECTED = 1;
    private static final int CONNECTION_STATE_DISCONNECTED = 2;

    /**
     * Command codes sent in the byte after a preamble; a device response carries the same code
     * with its lowest bit set, which the reader strips with cmdCode & ~1, so every code here is
     * even.
     */
    private static final int DETECT_CMD = 0xde;
    private static final int CONNECT_CMD = 0xc0;
    private static final int DISCONNECT_CMD = 0xdc;
    private static final int DATA_CMD = 0xda;
    private static final int ESCAPE_CMD = 0xec;
    private static final int AM_ALIVE_CMD = 0xaa;

    /**
     * Capacity of recvBuf; when it is full the reading thread blocks and stops draining the port.
     */
    private static final int RECV_BUF_SIZE = 8192;

    /**
     * How long the writing thread waits for a response before treating the command as timed out
     * and closing the whole connection.
     */
    private static final long COMMAND_TIMEOUT = 4000L;
    /**
     * Keep-alive window: an AM_ALIVE command goes out only when no frame was sent during the last
     * period of this length.
     */
    private static final int AM_ALIVE_PERIOD_MSEC = 2000;

    /**
     * Shared by all connectors and connections, so frame numbers keep increasing across
     * reconnects; only the low 16 bits are written to the wire.
     */
    private static final AtomicInteger frameCounter = new AtomicInteger();

    public CommPortConnector(String aPortName, int aBaudRate) {
        portName = aPortName;
        baudRate = aBaudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * Example: port COM3 at 115200 bauds gives COM3@115200.
     */
    @Override
    public String getConnectionName() {
        return portName+"@"+baudRate;
    }

    public String getPortName() {
        return portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Blocks until a CONNECT exchange succeeds, retrying every RECONNECT_PERIOD ms after an
     * IOException. A link that is already connected is reused; a new connection is built when none
     * exists or the old one is disconnected, while an opened but not yet connected one is retried.
     * When stopTryingToConnect is set, the next failure ends the loop with InterruptedIOException.
     * The returned transport works over the connection's wrapper streams.
     */
    @Override
    public AgentTransport connectTransport() throws IOException {
        Logger.debug("connectTransport: " + portName);
        // True only when a previous connection is still in the connected state; with no connection
        // the loop runs at least once.
        boolean conn = connection == null ? false : connection.state == CONNECTION_STATE_CONNECTED;
        while (!conn) {
            try {
                Logger.debug("Try to open COM port: " + portName);
                if ((connection == null) || (connection.state == CONNECTION_STATE_DISCONNECTED)) {
                    Logger.debug("make new CommPortConnection");
                    connection = new CommPortConnection(portName, baudRate);
                }
                Logger.debug("Send connect request to device: " + portName);
                connection.connect();
                Logger.debug("Connected with " + (deviceId != null ? deviceId : "UNKNOWN") + " on " + portName);
                conn = true;
            } catch (IOException e) {
                Logger.debug("failed to connect: " + portName + " " + e.toString());
                if (stopTryingToConnect) {
                    Logger.debug("stop trying to connect: " + portName);
                    throw new InterruptedIOException();
                }
                try {
                    // Interrupts are ignored here, so an interrupt alone does not end the retry
                    // loop.
                    Thread.sleep(RECONNECT_PERIOD);
                } catch (InterruptedException ee) {
                }
            }
        }
        // Reached only after a successful connect; disconnectTransport calls checkin with the same
        // port name.
        CommPortManager.checkout(portName, this);
        return new PacketStreamAgentTransport(connection.is, connection.os);
    }

    /**
     * Identifies the device without keeping the link: it sends DETECT, stores the reply text in
     * deviceId, then closes the connection, leaving it disconnected so the next connectTransport
     * opens a fresh one.
     */
    void handshake() throws IOException {
        Logger.debug("handshake: " + portName);
        if ((connection == null) || (connection.state == CONNECTION_STATE_DISCONNECTED)) {
            Logger.debug("handshake: make new CommPortConnection");
            connection = new CommPortConnection(portName, baudRate);
        }
        Logger.debug("Send detect request to device: " + portName);
        connection.detect();
        Logger.debug("Device " + deviceId + " detected on " + portName);
        connection.close();
    }

    @Override
    public void disconnectTransport() throws IOException {
        // The serial link is closed before the transport field, when either is set.
        if (connection != null) {
            connection.close();
        }
        if (transport != null) {
            transport.close();
        }
        CommPortManager.checkin(portName);
    }

    @Override
    public int getTransportType() {
        return ProxyConnector.SERIAL_TRANSPORT;
    }

    @Override
    public boolean deviceKnown() {
        return deviceId != null;
    }

    @Override
    public String deviceId() {
        return deviceId;
    }

    /**
     * One opened serial link with its own writer and reader threads. Outgoing work sits in two
     * queues under writeQueueLock, commands ahead of data; one frame at a time is in flight as
     * activeCmd under responseLock, until a response arrives or the wait times out. Incoming data
     * bytes go into recvBuf for CommPortInputStream. A send failure, timeout, failed keep-alive or
     * device disconnect calls close, which fails all pending work and ends the link.
     */
    private class CommPortConnection {

        /**
         * Largest payload per DATA frame; sendData splits larger writes into chunks of this size.
         */
        private int MaxFrameSize = 4000;

        /**
         * Set by each frame sent and cleared by the keep-alive thread at the start of each period;
         * volatile because the writer and the keep-alive thread share it.
         */
        private volatile boolean dataWasSent = false;

        // no software flow control
        private final boolean useSoftwareFlowControl = false;
        private final boolean throttleThroughPut = true;

        private WritingThread writingThread;
        private ReadingThread readingThread;

        private CommPort commPort;
        private InputStream is;
        private OutputStream os;

        private Object cmdLock = new Object();
        private Object isLock = new Object();
        private Object osLock = new Object();

        /**
         * Plain data bytes from the device, one element per byte, filled by ReadingThread and
         * drained by CommPortInputStream.
         */
        private ArrayBlockingQueue<Byte> recvBuf = new ArrayBlockingQueue<>(RECV_BUF_SIZE);

        /**
         * Control commands; the writing thread checks this queue before the data queue each time
         * it picks a frame.
         */
        private ArrayDeque<Command> commandQueue = new ArrayDeque<>(4);
        /**
         * Data chunks from sendData, sent in order after any pending commands; both queues are
         * only touched while holding writeQueueLock.
         */
        private ArrayDeque<Command> dataQueue = new ArrayDeque<>(4);

        /**
         * Guards activeCmd; the writer waits on it for a response, and processResponse or close
         * notifies it.
         */
        private Object responseLock = new Object();
        /**
         * Guards both queues and is the monitor the writer sleeps on while they are empty.
         */
        private Object writeQueueLock = new Object();

        /**
         * The command whose response is awaited, or null; a response frame that arrives while this
         * is null is dropped.
         */
        private Command activeCmd;
        /**
         * One of the CONNECTION_STATE values, written by connect and close and read from several
         * threads.
         */
        int state;

        /**
         * Opens the port, picks the stream wrappers, then starts the writer and reader as daemon
         * threads so they do not keep the VM alive on their own. Both threads run as soon as this
         * returns, so the reader may already be consuming port bytes before connect or detect is
         * called.
         */
        CommPortConnection(String portName, int bauds) throws IOException {
            commPort = new CommPort(portName, bauds, 8, 1, 0, flowControl);
            commPort.clearChannel();
            is = useSoftwareFlowControl ? new UnwrappingXonXoffInputStream(commPort.inputStream) : new CommPortInputStream();
            os = useSoftwareFlowControl ? new WrappingXonXoffOutputStream(commPort.outputStream) : new CommPortOutputStream();
            writingThread = new WritingThread();
            Thread tw = new Thread(writingThread);
            tw.setDaemon(true);
            tw.start();
            readingThread = new ReadingThread();
            Thread trd = new Thread(readingThread);
            trd.setDaemon(true);
            trd.start();
            state = CONNECTION_STATE_OPENNED;
        }

        /**
         * Decodes the whole DETECT response payload as UTF-8 to form the device id; an empty
         * payload gives an empty id, not null.
         */
        public void detect() throws IOException {
            byte[] device = sendCommand(DETECT_CMD, null, null);
            deviceId = new String(device, "UTF-8");
        }

        /**
         * Does nothing unless the link is freshly opened, so a second call on a connected link
         * returns at once. The CONNECT response must hold at least four bytes: two single-byte
         * version parts and a third built little-endian from bytes 2 and 3, e.g. bytes {1, 5,
         * 0x34, 0x12} give 1, 5 and 0x1234. The keep-alive thread starts only after the state
         * becomes connected.
         */
        public void connect() throws IOException {
            if (state != CONNECTION_STATE_OPENNED) {
                return;
            }

            // The callback runs on the reader thread as soon as the response frame is handled,
            // discarding any data bytes that arrived before the link was established.
            byte[] ver = sendCommand(CONNECT_CMD, null, new ConnectCallback());
            runtimeVersion[0] = ver[0];
            runtimeVersion[1] = ver[1];
            runtimeVersion[2] = (ver[2] & 0xff) | ((ver[3] & 0xff) << 8);

            state = CONNECTION_STATE_CONNECTED;

            (new Thread(new Runnable() {
                // Keep-alive loop: clears dataWasSent, sleeps one period and sends AM_ALIVE only
                // if nothing was sent meanwhile. It ends when the link is disconnected, or when
                // AM_ALIVE fails, in which case it closes the link.
                @Override
                public void run() {
                    while (true) {
                        try {
                            dataWasSent = false;

                            try {
                                Thread.sleep(AM_ALIVE_PERIOD_MSEC);
                            } catch (InterruptedException e) {
                            }


                            // Checked only after the sleep, so this thread can outlive close by up
                            // to one period.
                            if (state == CONNECTION_STATE_DISCONNECTED) {
                                Logger.trace("AmAliveThread DONE");
                                break;
                            }

                            if (!dataWasSent) {
                                Logger.trace("send AM_ALIVE");
                                sendCommand(AM_ALIVE_CMD, null, null);
                            } else {
                                Logger.trace("no need for AM_ALIVE");
                            }

                        } catch (IOException e) {
                            close();
                            break;
                        }
                    }
                }

            })).start();

        }

        /**
         * Clears recvBuf when the CONNECT response arrives; it runs inside processResponse on the
         * reader thread while responseLock is held.
         */
        private class ConnectCallback implements CommandCallback {

            @Override
            public void callback() {
                recvBuf.clear();
            }

        }

        /**
         * Tears the link down and can be called from any of the threads, also more than once. The
         * state is set first so the keep-alive thread and connectTransport see the link as gone;
         * then both worker threads get exit flags, every queued command and data chunk is failed
         * with its waiter woken, the writer is woken from its queue wait, and the streams are
         * closed. The finally block wakes a writer waiting for a response and closes the port even
         * if an earlier step threw; all exceptions are swallowed.
         */
        private void close() {
            Logger.debug("close connection");
            state = CONNECTION_STATE_DISCONNECTED;
            try {
                readingThread.exitFlag = true;
                writingThread.exitFlag = true;
                synchronized (writeQueueLock) {
                    while (!commandQueue.isEmpty()) {
                        Command c = commandQueue.remove();
                        synchronized (c) {
                            c.isOver = true;
                            c.isError = true;
                            c.notifyAll();
                        }
                    }
                    while (!dataQueue.isEmpty()) {
                        Command c = dataQueue.remove();
                        synchronized (c) {
                            c.isOver = true;
                            c.isError = true;
                            c.notifyAll();
                        }
                    }
                    writeQueueLock.notifyAll();
                }

                // With CommPortInputStream this also wakes a caller blocked in read.
                is.close();
                os.close();
                commPort.inputStream.close();
                commPort.outputStream.close();
            } catch (Exception e) {
            } finally {
                synchronized (responseLock) {
                    responseLock.notifyAll();
                }
                try {
                    commPort.close();
                } catch (Exception e) {
                }
            }

        }

        /**
         * Queues a control command and blocks the caller until the writer or close marks it over;
         * interrupts are ignored while waiting. A send failure, timeout or close turns into a
         * plain IOException; otherwise the response payload is returned, which may be empty.
         */
        private byte[] sendCommand(int cmd, byte[] data, CommandCallback cb) throws IOException {
            Command c = new Command(cmd, data, cb);
            synchronized (writeQueueLock) {
                commandQueue.add(c);
                writeQueueLock.notifyAll();
            }
            synchronized (c) {
                while (!c.isOver) {
                    try {
                        c.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (c.isError) {
                    Logger.debug("sendCommand isError!");
                    throw new IOException();
                }
            }
            return c.response;

        }

        /**
         * Splits data into chunks of at most MaxFrameSize bytes and queues them all in one
         * critical section, so chunks of one call never interleave with another call's chunks.
         * Only the last chunk is waited on: the writer handles chunks in order and stops at the
         * first failure, after which close fails the rest. For example 9000 bytes become chunks of
         * 4000, 4000 and 1000, and the call returns when the 1000-byte chunk is answered. An empty
         * array still yields one empty DATA frame.
         */
        private void sendData(byte[] data, CommandCallback cb) throws IOException {

            Logger.trace("sendData bytes=" + data.length);
            Command c = null;
            synchronized (writeQueueLock) {
                int off = 0;
                int len;
                int left = data.length;
                boolean first = false;
                do {
                    len = left > MaxFrameSize ? MaxFrameSize : left;
                    byte[] part = Arrays.copyOfRange(data, off, off + len);
                    off += len;
                    c = new Command(DATA_CMD, part, first ? cb : null);
                    dataQueue.add(c);
                    left = data.length - off;
                } while (left > 0);
                writeQueueLock.notifyAll();
            }

            synchronized (c) {
                while (!c.isOver) {
                    try {
                        Logger.trace("sendData wait");
                        c.wait();
                    } catch (InterruptedException e) {
                    }
                }
                Logger.trace("sendData waitIsDone");
                if (c.isError) {
                    Logger.trace("sendData isError!");
                    // Failure surfaces here as EOFException rather than a plain IOException.
                    throw new EOFException();
                }
                Logger.trace("sendData OK");
            }

        }

        /**
         * Output used by the agent transport: every write becomes one or more DATA frames and
         * blocks until the device answers the last one. isClosed is checked again after sending
         * because close can run while the write is waiting.
         */
        private class CommPortOutputStream extends OutputStream {

            private volatile boolean isClosed;

            @Override
            public void write(int b) throws IOException {
                if (isClosed) {
                    throw new EOFException();
                }
                Logger.trace("Send Data command");
                sendData(new byte[]{(byte) b}, null);
                if (isClosed) {
                    throw new EOFException();
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (isClosed) {
                    throw new EOFException();
                }
                // sendData takes a whole array, so the requested slice is copied out first.
                byte data[] = new byte[len];
                System.arraycopy(b, off, data, 0, len);
                Logger.trace("Send Data command");
                sendData(data, null);
                if (isClosed) {
                    throw new EOFException();
                }
            }

            /**
             * Only marks the stream; frames already queued by other writers are left in the queue.
             */
            @Override
            public void close() throws IOException {
                super.close();
                isClosed = true;
            }

        }

        /**
         * Reads the plain data bytes the reader thread puts in recvBuf, blocking until one is
         * available. Closing offers a dummy byte so a blocked take returns; a reader that wakes
         * after close puts that byte back for the next blocked reader and returns -1.
         */
        private class CommPortInputStream extends InputStream {

            private volatile boolean isClosed;

            @Override
            public void close() throws IOException {
                super.close();
                isClosed = true;
                recvBuf.offer((byte) 0);
            }

            @Override
            public int read() throws IOException {

                if (isClosed) {
                    return -1;
                }
                byte b;
                try {
                    b = recvBuf.take();
                } catch (InterruptedException e) {
                    return -1;
                }
                if (isClosed) {
                    recvBuf.offer((byte) 0);
                    return -1;
                }
                // Masking maps the signed byte into the 0..255 range InputStream requires, e.g.
                // byte -1 becomes 255.
                return b & 0xff;

            }

        }

        /**
         * One decoded device frame; cmdCode already has the response bit removed.
         */
        private class Frame {

            public int num; // frame number
            public int cmdCode; // command code
            public boolean isResponse; // true if it is response frame
            public byte[] payload; // command payload for command frames and response data for response frames

            public Frame(int num, int cmdCode, boolean isResponse, byte[] payload) {
                this.num = num;
                this.cmdCode = cmdCode;
                this.isResponse = isResponse;
                this.payload = payload;
            }
        }

        /**
         * A queued outgoing frame and its outcome. num is taken from the shared counter at
         * creation, so numbers follow creation order rather than send order. The waiting caller
         * reads isOver, isError and response while holding this command's monitor.
         */
        private class Command {

            public final int num;
            public final int cmdCode;
            public final byte[] payload;
            public byte[] response;
            public boolean isOver;
            public boolean isError;
            public final CommandCallback callback;

            public Command(int cmdCode, byte[] payload, CommandCallback cb) {
                this.num = frameCounter.incrementAndGet();
                this.cmdCode = cmdCode;
                // A null payload is stored as an empty array, so send can always read its length.
                this.payload = payload != null ? payload : new byte[0];
                this.callback = cb;
            }

            // called with responseLock held
            public boolean processResponse(Frame frame) {
                // Matching is by command code only; the frame number is not compared. A response
                // with another code does not notify, so the writer keeps waiting and times out
                // unless a matching response follows.
                if (frame.cmdCode != cmdCode) {
                    Logger.debug("fail on cmdCode " + frame.cmdCode + " != " + cmdCode);
                    return false;
                }
                isOver = true;
                response = frame.payload;
                if (callback != null) {
                    // The callback runs before the writer is woken, on the reader thread, with
                    // responseLock held.
                    callback.callback();
                }
                // Wakes only the writer waiting on responseLock; the writer then notifies the
                // caller waiting on this command.
                responseLock.notifyAll();
                return true;
            }

        }

        /**
         * Sends queued frames one at a time: it takes the next command, or data when no command
         * waits, sends it as activeCmd while holding responseLock, and waits on that lock up to
         * COMMAND_TIMEOUT for the reader to deliver the response. The thread ends and closes the
         * connection on a send failure or a timeout; it also ends when it sees exitFlag while
         * waiting for work.
         */
        private class WritingThread implements Runnable {

            public volatile boolean exitFlag;

            @Override
            public void run() {
                Logger.debug("WritingThread started");
                try {
                    while (true) {
                        Command c = null;
                        synchronized (writeQueueLock) {
                            // Loops until a frame is taken; exitFlag is rechecked after each
                            // wake-up, which close triggers through notifyAll.
                            while (!exitFlag) {
                                if (!commandQueue.isEmpty()) {
                                    Logger.trace("WritingThread cmd");
                                    c = commandQueue.remove();
                                } else if (!dataQueue.isEmpty()) {
                                    Logger.trace("WritingThread data");
                                    c = dataQueue.remove();
                                } else {
                                    try {
                                        writeQueueLock.wait();
                                    } catch (InterruptedException e) {
                                        Logger.trace("WritingThread wait exp");
                                    }
                                }
                                if (c != null) {
                                    break;
                                }
                            }
                            if (c == null) {
                                Logger.debug("WritingThread exitFlag DONE");
                                return;
                            }
                        }
                        // Holding responseLock from before the send until the wait starts keeps
                        // the reader from delivering the response in between, where its notify
                        // would be lost.
                        synchronized (responseLock) {
                            activeCmd = c;

                            try {
                                send(activeCmd);
                            } catch (IOException e) {
                                synchronized (c) {
                                    c.isOver = true;
                                    c.isError = true;
                                    c.notifyAll();
                                }
                                activeCmd = null;
                                throw e;
                            }

                            try {
                                Logger.trace("WritingThread waitResp");
                                // Returns early when processResponse notifies; close also notifies
                                // this lock.
                                responseLock.wait(COMMAND_TIMEOUT);
                            } catch (InterruptedException e) {
                            }
                            Logger.trace("WritingThread gotResp");
                            activeCmd = null;
                        }
                        // Wakes the caller blocked in sendCommand or sendData whatever the
                        // outcome.
                        synchronized (c) {
                            c.notifyAll();
                            // Still not over after the wait means no matching response came within
                            // the timeout, so the command fails and the whole link is closed.
                            if (!c.isOver) {
                                c.isOver = true;
                                c.isError = true;
                                Logger.trace("WritingThread timeout DONE");
                                close();
                                return;
                            } else if (c.isError) {
                                close();
                                Logger.trace("WritingThread cmdError DONE");
                                return;
                            }
                        }
                    }
                } catch (IOException ex) {
                    close();
                    Logger.debug("WritingThread DONE");
                }
            }

            /**
             * Writes one frame: host preamble, command code, the low 16 bits of num big-endian,
             * the payload length big-endian, then the escaped payload, and flushes. The length
             * field holds the unescaped length, so escape bytes added by transformPayload are not
             * counted. Example: num 0x10203 with a 3-byte payload writes 0x02 0x03 for the number
             * and 0x00 0x03 for the length. Any exception becomes an IOException.
             */
            private void send(Command c) throws IOException {
                dataWasSent = true;
                try {
                    commPort.outputStream.write(PREAMBLE_HOST);
                    commPort.outputStream.write(c.cmdCode);
                    commPort.outputStream.write((c.num >> 8));
                    commPort.outputStream.write(c.num & 0xff);
                    commPort.outputStream.write(c.payload.length >> 8);
                    commPort.outputStream.write(c.payload.length & 0xff);
                    if (c.payload.length != 0) {
                        byte[] cmdPayload = transformPayload(c.payload);
                        commPort.outputStream.write(cmdPayload);
                    }
                    commPort.outputStream.flush();
                } catch (Exception e) {
                    throw new IOException("Sending a data to the COM port failed");
                }
                dataWasSent = true;
            }

            // appends ESCAPE_CMD after every device preamble found in the payload
            private byte[] transformPayload(byte[] payload) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int pr = 0;
                for (byte b : payload) {
                    bos.write(b);
                    // pr counts how many leading device-preamble bytes the latest payload bytes
                    // match. Example: a payload of the four preamble bytes followed by 7 yields
                    // those four bytes, then ESCAPE_CMD, then 7.
                    if (b == PREAMBLE_DEVICE[pr]) {
                        pr++;
                        if (pr == PREAMBLE_DEVICE.length) {
                            pr = 0;
                            bos.write(ESCAPE_CMD);
                        }
                    } else {
                        pr = 0;
                    }
                }
                return bos.toByteArray();
            }

        }

        /**
         * Reads the port byte by byte, passes plain data to recvBuf and decodes device frames with
         * a small state machine: after the device preamble come the command code, a two-byte
         * big-endian frame number, a two-byte big-endian size and that many payload bytes. A frame
         * whose code has its lowest bit set is a response; any other is a device command. The loop
         * ends on end of stream or any exception, closing the connection.
         */
        private class ReadingThread implements Runnable {

            public volatile boolean exitFlag;

            /**
             * Current RECEIVE_ state, with receiverIdx counting bytes matched or read within it.
             */
            private int receiverState;
            private int receiverIdx;

            private int frameNum;
            private int cmdCode;
            private int cmdSize;
            private byte[] cmdPayload;

            /**
             * Replay window over PREAMBLE_DEVICE: while tmpReadIdx differs from tmpWriteIdx,
             * getOneByte hands out preamble bytes before reading the port again, and the window's
             * last slot stands for lastNotFromPreambleByte instead.
             */
            private int tmpReadIdx;
            private int tmpWriteIdx;
            private byte lastNotFromPreambleByte;

            private static final int RECEIVE_DATA = 0;
            private static final int RECEIVE_PREAMBLE = 1;
            private static final int RECEIVE_FRAME_NUM = 2;
            private static final int RECEIVE_CMD_CODE = 3;
            private static final int RECEIVE_CMD_SIZE = 4;
            private static final int RECEIVE_CMD_PAYLOAD = 5;

            @Override
            public void run() {
                Logger.debug("ReadingThread started");
                try {
                    while (true) {
                        byte b = getOneByte();
                        // put blocks while recvBuf is full, which pauses reading the port until a
                        // consumer catches up.
                        recvBuf.put(b);
                    }
                } catch (Exception ex) {
                    close();
                    Logger.debug("ReadingThread DONE");
                }
            }

            /**
             * Returns the next plain data byte, consuming and dispatching any frames met on the
             * way. A byte that starts the device preamble is held back; if the preamble then
             * breaks off, the matched bytes are replayed as data and the breaking byte is fed
             * through the state machine again, so it can start a new preamble.
             */
            private byte getOneByte() throws IOException {
                while (true) {
                    int c;
                    byte oneByte;
                    // replay bytes of a partially matched or escaped preamble first
                    if (tmpReadIdx != tmpWriteIdx) {
                        // Example: after two preamble bytes match and the third does not,
                        // receiverIdx is 3, so the window is 0..3; preamble bytes 0 and 1 are
                        // returned as data, then the mismatching byte goes through the switch as
                        // if just read.
                        if (tmpReadIdx + 1 != tmpWriteIdx) {
                            return PREAMBLE_DEVICE[tmpReadIdx++];
                        }
                        tmpReadIdx++;
                        oneByte = lastNotFromPreambleByte;
                        c = oneByte & 0xff;
                    } else {
                        c = commPort.inputStream.read();
                        if (c < 0) {
                            // End of stream from the port counts as a failure, which ends the
                            // reading thread and closes the link.
                            throw new IOException();
                        }
                        oneByte = (byte) c;
                    }
                    switch (receiverState) {
                        case RECEIVE_DATA:
                            // Preamble bytes are withheld from the data stream until the match
                            // either completes or fails.
                            if (oneByte == PREAMBLE_DEVICE[0]) {
                                receiverIdx = 1;
                                receiverState = RECEIVE_PREAMBLE;
                            } else {
                                return oneByte;
                            }
                            break;
                        case RECEIVE_PREAMBLE:
                            // receiverIdx advances even on a mismatch, so the replay window set
                            // below covers the matched bytes plus the failing one.
                            if (oneByte == PREAMBLE_DEVICE[receiverIdx++]) {
                                if (receiverIdx == PREAMBLE_DEVICE.length) {
                                    // A full preamble leads straight to the command code; frameNum
                                    // is reset here because it is built by shifting.
                                    receiverState = RECEIVE_CMD_CODE;
                                    frameNum = 0;
                                    receiverIdx = 0;
                                }
                            } else {
                                tmpReadIdx = 0;
                                tmpWriteIdx = receiverIdx;
                                receiverState = RECEIVE_DATA;
                                lastNotFromPreambleByte = oneByte;
                            }
                            break;
                        case RECEIVE_FRAME_NUM:
                            // Big-endian: bytes 0x01 then 0x02 give frameNum 0x0102; c is always
                            // 0..255, whether read from the port or taken from
                            // lastNotFromPreambleByte.
                            frameNum <<= 8;
                            frameNum |= c;
                            if (++receiverIdx == 2) {
                                receiverState = RECEIVE_CMD_SIZE;
                                receiverIdx = 0;
                                cmdSize = 0;
                                Logger.trace("ReadingTread frameNum = " + frameNum);
                            }
                            break;
                        case RECEIVE_CMD_CODE:
                            cmdCode = c;
                            receiverState = RECEIVE_FRAME_NUM;
                            receiverIdx = 0;
                            Logger.trace("ReadingTread cmd = " + cmdCode);
                            break;
                        case RECEIVE_CMD_SIZE:
                            cmdSize <<= 8;
                            cmdSize |= c;
                            if (++receiverIdx == 2) {
                                Logger.trace("ReadingTread size = " + cmdSize);
                                // A zero size completes the frame at once with an empty payload,
                                // skipping RECEIVE_CMD_PAYLOAD.
                                if (cmdSize == 0) {
                                    receiverState = RECEIVE_DATA;

                                    // The low bit of the code marks a response: a code of
                                    // CONNECT_CMD | 1 arrives as a response frame for CONNECT_CMD.
                                    processFrame(new Frame(frameNum, cmdCode & ~1, (cmdCode & 1) != 0, new byte[0]));

                                } else {
                                    cmdPayload = new byte[cmdSize];
                                    receiverState = RECEIVE_CMD_PAYLOAD;
                                    receiverIdx = 0;
                                }
                            }
                            break;
                        case RECEIVE_CMD_PAYLOAD:
                            cmdPayload[receiverIdx++] = (byte) c;
                            if (receiverIdx == cmdSize) {
                                receiverState = RECEIVE_DATA;

                                // Frames are processed on this thread before the next byte is
                                // read, so a response callback such as ConnectCallback takes
                                // effect before later data reaches recvBuf.
                                processFrame(new Frame(frameNum, cmdCode & ~1, (cmdCode & 1) != 0, cmdPayload));
                                cmdPayload = null;
                            }
                            break;
                        default:
                    }
                }
            }

            /**
             * Responses go to activeCmd under responseLock and are dropped when no command is in
             * flight; every other frame is handled by processCmd.
             */
            private void processFrame(Frame frame) {
                if (frame.isResponse) {
                    // response
                    synchronized (responseLock) {
                        if (activeCmd != null) {
                            activeCmd.processResponse(frame);
                        }
                    }
                } else {
                    processCmd(frame);
                }
            }

            private void processCmd(Frame frame) {
                if (frame.isResponse) {
                    return;
                }

                // A DATA frame from the device injects a literal: the replay window is set to the
                // whole preamble with the stored byte in its last slot, so the next getOneByte
                // calls return all but the last preamble byte as data and then feed the stored
                // byte through the state machine.
                if (frame.cmdCode == DATA_CMD) {
                    tmpReadIdx = 0;
                    tmpWriteIdx = PREAMBLE_DEVICE.length;
                    lastNotFromPreambleByte = -42;
                    return;
                }

                // The device's DISCONNECT closes the link only when it is connected; in other
                // states it is ignored.
                if (frame.cmdCode == DISCONNECT_CMD) {
                    Logger.debug("Disconnect command received");
                    if (state == CONNECTION_STATE_CONNECTED) {
                        close();
                    }
                    return;
                }

            }

        }

        /**
         * Reverses the byte escaping done by WrappingXonXoffOutputStream: 0x12 followed by 0, 1 or
         * 2 yields 17, 18 or 19. Any other byte after 0x12 fails.
         */
        private class UnwrappingXonXoffInputStream extends InputStream {

            private final InputStream is;

            public UnwrappingXonXoffInputStream(InputStream is) {
                this.is = is;
            }

            /**
             * Returns one unescaped byte; an escape byte at end of stream reaches the inner
             * default branch and fails with Corrupted data flow, because the second read returns
             * -1.
             */
            @Override
            public int read() throws IOException {
                int val = is.read();
                if (val < 0) {
                    return -1;
                }
                switch (val) {
                    case 0x12:
                        switch (is.read()) {
                            case 0:
                                return 17;
                            case 1:
                                return 18;
                            case 2:
                                return 19;
                            default:
                                throw new IOException("Corrupted data flow");

                        }
                }
                return val;
            }

            /**
             * Keeps reading until exactly len bytes are decoded and then returns len, never fewer.
             * If the stream ends first, the bytes decoded so far are dropped and -1 is returned.
             * With len 0 the loop is skipped and 0 is returned.
             */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int val;
                ByteArrayOutputStream _b = new ByteArrayOutputStream();
                while (_b.size() < len) {
                    val = is.read();
                    if (val < 0) {
                        return -1;
                    }
                    switch (val) {
                        case 0x12:
                            switch (is.read()) {
                                case 0:
                                    _b.write(17);
                                    // continue moves on to the next pass of the while loop;
                                    // without it the case would fall through to the outer default
                                    // and also write the escape byte.
                                    continue;
                                case 1:
                                    _b.write(18);
                                    continue;
                                case 2:
                                    _b.write(19);
                                    continue;
                                default:
                                    throw new IOException("Corrupted data flow");
                            }
                        default:
                            _b.write(val);
                    }

                }
                System.arraycopy(_b.toByteArray(), 0, b, off, len);
                return len;
            }

        }

        /**
         * Escapes the bytes 17, 18 and 19 as 0x12 followed by 0, 1 or 2, the inverse of
         * UnwrappingXonXoffInputStream. 18 is 0x12 itself, so escaping it keeps every 0x12 on the
         * wire an escape marker. Example: bytes 5, 19 go out as 5, 0x12, 2.
         */
        private class WrappingXonXoffOutputStream extends OutputStream {

            private final OutputStream os;

            public WrappingXonXoffOutputStream(OutputStream os) {
                this.os = os;
            }

            @Override
            public void write(int b) throws IOException {
                switch (b) {
                    case 17: // XON
                        os.write(0x12);
                        os.write(0);
                        break;
                    case 18: // DC2
                        os.write(0x12);
                        os.write(1);
                        break;
                    case 19: // XOFF
                        os.write(0x12);
                        os.write(2);
                        break;
                    default:
                        os.write(b);
                        break;
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Collects the escaped bytes and writes them in one call, so the output can be up
                // to twice len bytes.
                ByteArrayOutputStream _b = new ByteArrayOutputStream();
                for (int i = 0; i < len; i++) {
                    byte val = b[off + i];
                    switch (val) {
                        case 17: // XON
                            _b.write(0x12);
                            _b.write(0);
                            break;
                        case 18: // DC2
                            _b.write(0x12);
                            _b.write(1);
                            break;
                        case 19: // XOFF
                            _b.write(0x12);
                            _b.write(2);
                            break;
                        default:
                            _b.write(val);
                            break;
                    }
                }
                os.write(_b.toByteArray());
            }

        }

    }

    /**
     * Hook run by Command.processResponse when its response arrives, on the reader thread with
     * responseLock held.
     */
    private interface CommandCallback {
        void callback();
    }
}
