/*
 * Stand-in for the javax.comm API, which no package registry serves: only the members the proxy
 * uses, with the port work handed to jSerialComm (com.fazecast:jSerialComm).
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port on jSerialComm. Reads block until a byte comes, as javax.comm's do with no receive
 * timeout. Parameters go to jSerialComm unchanged: its values agree with javax.comm's for data
 * bits, 1 stop bit, no parity and no flow control, which is all the proxy uses.
 */
public class SerialPort {
    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(String name) {
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
    }

    boolean open() {
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        return port.openPort();
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException("Cannot set " + baudRate + "," + dataBits + "," + stopBits + "," + parity);
        }
    }

    public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException {
        if (!port.setFlowControl(flowControl)) {
            throw new UnsupportedCommOperationException("Cannot set flow control " + flowControl);
        }
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }
}
