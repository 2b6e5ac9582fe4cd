package com.oracle.vmagent.proxy.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * A serial port opened through javax.comm. dataBits, stopBits, parity and flow take javax.comm's
 * values, e.g. 8, 1, 0 (no parity), 0 (no flow control). Reads from inputStream block until a byte
 * comes.
 */
public class CommPort {

    /**
     * Milliseconds to wait for the port when another owner holds it.
     */
    private static final int OPEN_TIMEOUT = 2000;

    private final SerialPort port;
    public final InputStream inputStream;
    public final OutputStream outputStream;

    public CommPort(String name, int baud, int dataBits, int stopBits, int parity, int flow) throws IOException {
        SerialPort p = null;
        try {
            // "proxy" is the owner name recorded for the port while it is open.
            p = CommPortIdentifier.getPortIdentifier(name).open("proxy", OPEN_TIMEOUT);
            p.setSerialPortParams(baud, dataBits, stopBits, parity);
            p.setFlowControlMode(flow);
        } catch (PortInUseException | UnsupportedCommOperationException e) {
            // p is non-null only when open succeeded and a later setting failed. Closing it then
            // keeps the port from staying held.
            if (p != null) {
                p.close();
            }
            throw new IOException(e.getMessage(), e);
        }
        port = p;
        inputStream = port.getInputStream();
        outputStream = port.getOutputStream();
    }

    /**
     * Drops the bytes already waiting on the port.
     */
    public void clearChannel() throws IOException {
        // Only the bytes counted by available() at this moment are dropped. Bytes arriving
        // afterwards stay for the next read.
        inputStream.skip(inputStream.available());
    }

    public void close() {
        port.close();
    }
}
