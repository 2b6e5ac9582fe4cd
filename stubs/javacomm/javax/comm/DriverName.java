/*
 * Stand-in for the javax.comm API, which no package registry serves: only the members the proxy
 * uses, with the port work handed to jSerialComm (com.fazecast:jSerialComm).
 */
package javax.comm;

public class DriverName {
    /**
     * The CommDriver implementation class of this library.
     */
    public static String getDriverName() {
        return "javax.comm.SerialDriver";
    }
}
