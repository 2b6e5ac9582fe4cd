/*
 * Stand-in for the javax.comm API, which no package registry serves: only the members the proxy
 * uses, with the port work handed to jSerialComm (com.fazecast:jSerialComm).
 */
package javax.comm;

/**
 * Opens the ports registered with it through CommPortIdentifier.addPortName.
 */
public interface CommDriver {
    SerialPort getCommPort(String portName, int portType);
}
