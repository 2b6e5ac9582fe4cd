/*
 * Stand-in for the javax.comm API, which no package registry serves: only the members the proxy
 * uses, with the port work handed to jSerialComm (com.fazecast:jSerialComm).
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class SerialDriver implements CommDriver {
    /**
     * Null when jSerialComm finds no such port.
     */
    @Override
    public SerialPort getCommPort(String portName, int portType) {
        try {
            return new SerialPort(portName);
        } catch (SerialPortInvalidPortException e) {
            return null;
        }
    }
}
