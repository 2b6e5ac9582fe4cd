/*
 * Implements a flow-controlled send channel over a DeviceConnection, registering itself as the
 * record handler for one channel number and forwarding incoming data to a wrapped handler. A
 * sender waits for the device to report AVAILABLE, writes a 4-byte size header, then waits for an
 * ACK or REJECT header before sending the payload and waiting for AVAILABLE again. Incoming
 * headers move the state through notifyResponse, which wakes the waiting sender via notify on the
 * same monitor. sendLock lets only one handshake run at a time.
 */
package com.oracle.midp.proxy;

import com.oracle.vmagent.proxy.DeviceConnection;
import com.oracle.vmagent.proxy.RecordHandler;
import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;

public class JavaChannel implements RecordHandler {

    /**
     * Each wait in a handshake gives up after 30,000 ms.
     */
    private final static long TIMEOUT = 30 * 1000;

    private enum State {
        CLOSED,
        OPENED,
        AVAILABLE,
        REQUEST_SENT,
        ACKNOWLEDGED,
        DATA_SENT,
        REJECTED
    }

    /**
     * These response codes travel in the low byte of an incoming header, and notifyResponse maps
     * each one onto a state.
     */
    private final static int AVAILABLE_RESPONSE = 0;
    private final static int CLOSED_RESPONSE = 1;
    private final static int ACK_RESPONSE = 2;
    private final static int REJECT_RESPONSE = 3;

    private final DeviceConnection proxy;
    private final boolean isLittleEndian;
    private final int channel;
    private final RecordHandler handler;

    private State state = State.CLOSED;
    private int lastReceivedDataSize;
    /**
     * Set by error(). While it is true, incoming headers are ignored; close and handleClose clear
     * it.
     */
    private boolean errorOccurred;

    private final Object sendLock = new Object();

    public JavaChannel(DeviceConnection proxy, boolean isLittleEndian, int channel, RecordHandler handler) {
        this.proxy = proxy;
        this.isLittleEndian = isLittleEndian;
        this.channel = channel;
        this.handler = handler;

        proxy.setRecordHandler(channel, this);
    }

    @Override
    public void handleRecord(int channel, byte[] header, byte[] data) throws IOException {
        // A null header means a data record; empty data records are dropped rather than forwarded.
        assert this.channel == channel;
        if (header != null) {
            handleHeader(header);
        } else if (data.length != 0) {
            handleData(data);
        }
    }

    @Override
    public void handleOpen(int channel, long timeout) throws IOException {
        setState(State.OPENED);
        handler.handleOpen(channel, timeout);
    }

    @Override
    public void handleClose(int channel) throws IOException {
        // Only a channel that is not already closed gets a CLOSED_RESPONSE, which sets CLOSED and
        // wakes any waiting sender so that it throws.
        if (state != State.CLOSED) {
            notifyResponse(CLOSED_RESPONSE);
        }
        handler.handleClose(channel);
        errorOccurred = false;
    }

    @Override
    public void close() throws IOException {
        if (state != State.CLOSED) {
            notifyResponse(CLOSED_RESPONSE);
        }
        handler.close();
        errorOccurred = false;
    }

    /**
     * Must run while holding this object's monitor because it calls wait(). It returns once the
     * state is AVAILABLE and throws on CLOSED or after TIMEOUT. Interrupts are swallowed, and each
     * pass waits only for the time left before the limit.
     */
    private void waitForAvailable() throws IOException {
        long limit = System.currentTimeMillis() + TIMEOUT;
        long now;
        while (State.AVAILABLE != state) {
            now = System.currentTimeMillis();
            if (state == State.CLOSED) {
                throw new IOException("Channel closed by the device");
            }
            if (now >= limit) {
                error("Timeout exceed while waiting for AVAILABLE state");
                throw new IOException("Timeout exceed");
            }
            try {
                wait(limit - now);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public boolean sendPacket(byte[] buffer) throws IOException {
        // This method blocks until incoming headers change the state, so it is refused on the
        // connection's dispatch thread.
        if (proxy.isDispatchThread()) {
            throw new RuntimeException("Send operation is not permitted in dispatch thread");
        }
        // sendLock is taken before the monitor. wait() releases only this object's monitor, so
        // sendLock keeps a second sender from starting a handshake while the first one waits.
        synchronized (sendLock) {
            synchronized (this) {
                waitForAvailable();

                int bufsize = buffer.length;
                // The header holds the payload length alone; a 300-byte payload, little-endian,
                // goes out as bytes 2C 01 00 00.
                writeHeader(bufsize);

                setState(State.REQUEST_SENT);

                long now;
                long limit = System.currentTimeMillis() + TIMEOUT;
                // Loops until the state leaves REQUEST_SENT, throwing on CLOSED or timeout.
                do {
                    now = System.currentTimeMillis();
                    if (state == State.CLOSED) {
                        throw new IOException();
                    }
                    if (now >= limit) {
                        error("Timeout exceed while waiting for acknowledge");
                        throw new IOException("Timeout exceed");
                    }
                    try {
                        wait(limit - now);
                    } catch (InterruptedException ignored) {
                    }
                } while (State.REQUEST_SENT == state);
                // On ACKNOWLEDGED the payload is sent, and the method waits for AVAILABLE again
                // before returning true. On REJECTED the state is reset to AVAILABLE locally and
                // false is returned without sending.
                switch (state) {
                    case ACKNOWLEDGED:
                        setState(State.DATA_SENT);
                        proxy.sendPacket(channel, buffer, bufsize);
                        waitForAvailable();
                        return true;
                    case REJECTED:
                        setState(State.AVAILABLE);
                        return false;
                    case CLOSED:
                    default:
                        throw new IOException("Channel closed by the device");
                }
            }
        }
    }

    /**
     * Forces CLOSED and wakes a waiter so it throws. The flag makes later incoming headers be
     * ignored until the channel is closed.
     */
    private synchronized void error(String message) {
        Logger.error(message);
        errorOccurred = true;
        setState(State.CLOSED);
        notify();
    }

    private void handleData(byte[] data) throws IOException {
        handler.handleRecord(channel, null, data);
    }

    private void handleHeader(byte[] data) throws IOException {
        if (errorOccurred) {
            Logger.info("Error occurred. Ignore header");
            return;
        }

        if (data.length != 4) {
            error("Incoming header size is invalid");
            return;
        }
        // Bits 16-31 of the header word are a data size, bits 8-15 the channel and bits 0-7 the
        // response code. For example, 0x00100502 decodes to size 16, channel 5 and ACK_RESPONSE.
        int header = AgentTransport.getWord(data, 0);

        int rcvchannel = (header >> 8) & 0xff;
        int response = header & 0xff;
        lastReceivedDataSize = (header >> 16) & 0xffff;

        if (rcvchannel != channel) {
            error("Incoming header channel id is invalid (" + rcvchannel + " instead of " + channel + ")");
            return;
        }
        notifyResponse(response);
    }

    private String responseAsString(int response) {
        switch (response) {
            case AVAILABLE_RESPONSE:
                return "AVAILABLE_RESPONSE";
            case CLOSED_RESPONSE:
                return "CLOSED_RESPONSE";
            case ACK_RESPONSE:
                return "ACK_RESPONSE";
            case REJECT_RESPONSE:
                return "REJECT_RESPONSE";
            default:
                return Integer.toString(response);
        }
    }

    private synchronized void notifyResponse(int response) {
        Logger.debug("notifyResponse " + responseAsString(response) + " on channel " + channel);
        switch (response) {
            case AVAILABLE_RESPONSE:
                setState(State.AVAILABLE);
                break;
            case CLOSED_RESPONSE:
                setState(State.CLOSED);
                break;
            case ACK_RESPONSE:
                setState(State.ACKNOWLEDGED);
                break;
            case REJECT_RESPONSE:
                setState(State.REJECTED);
                break;
            // Unknown codes leave the state unchanged and wake no one.
            default:
                return;
        }
        // notify wakes a single waiter, which is enough because sendLock allows at most one sender
        // to wait on this monitor.
        notify();
    }

    private void setState(State state) {
        Logger.debug("Channel " + channel + " " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * Splits the value into four bytes, ordered by isLittleEndian, and sends them as one 4-byte
     * record on this channel.
     */
    private void writeHeader(int value) throws IOException {
        int b0 = value & 0xff;
        int b1 = (value >> 8) & 0xff;
        int b2 = (value >> 16) & 0xff;
        int b3 = (value >> 24) & 0xff;
        byte[] buffer = new byte[4];
        if (isLittleEndian) {
            buffer[0] = (byte)( b0 & 0xff);
            buffer[1] = (byte)( b1 & 0xff);
            buffer[2] = (byte)( b2 & 0xff);
            buffer[3] = (byte)( b3 & 0xff);
        } else {
            buffer[0] = (byte)( b3 & 0xff);
            buffer[1] = (byte)( b2 & 0xff);
            buffer[2] = (byte)( b1 & 0xff);
            buffer[3] = (byte)( b0 & 0xff);
        }
        proxy.sendPacket(channel, buffer, buffer.length);
    }
}
