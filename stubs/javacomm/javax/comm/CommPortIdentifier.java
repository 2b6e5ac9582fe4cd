/*
 * Stand-in for the javax.comm API, which no package registry serves: only the members the proxy
 * uses, with the port work handed to jSerialComm (com.fazecast:jSerialComm).
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private static final Hashtable<String, CommPortIdentifier> addedPorts = new Hashtable<>();

    private final String name;
    private final int type;
    private final CommDriver driver;

    private CommPortIdentifier(String name, int type, CommDriver driver) {
        this.name = name;
        this.type = type;
        this.driver = driver;
    }

    /**
     * The serial ports jSerialComm lists (by device path, e.g. /dev/ttyUSB0, or by name on
     * Windows, e.g. COM3), then the ports added with addPortName.
     */
    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        Vector<CommPortIdentifier> ids = new Vector<>();
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ids.add(new CommPortIdentifier(File.separatorChar == '/' ? port.getSystemPortPath() : port.getSystemPortName(), PORT_SERIAL, new SerialDriver()));
        }
        ids.addAll(addedPorts.values());
        return ids.elements();
    }

    /**
     * Any port name jSerialComm can open, listed or not (e.g. a pseudo-terminal).
     */
    public static CommPortIdentifier getPortIdentifier(String name) {
        CommPortIdentifier id = addedPorts.get(name);
        // An unknown name gives a new identifier here, unlike javax.comm, which throws
        // NoSuchPortException.
        return id != null ? id : new CommPortIdentifier(name, PORT_SERIAL, new SerialDriver());
    }

    public static void addPortName(String name, int type, CommDriver driver) {
        addedPorts.put(name, new CommPortIdentifier(name, type, driver));
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return type;
    }

    /**
     * Opens the port through its driver; a port that does not exist or cannot be opened throws
     * PortInUseException. timeout is not used: jSerialComm does not wait for a port held by
     * another owner.
     */
    public SerialPort open(String owner, int timeout) throws PortInUseException {
        SerialPort port = driver.getCommPort(name, type);
        if (port == null || !port.open()) {
            throw new PortInUseException("Cannot open " + name);
        }
        return port;
    }
}
