/*
 * Keeps a process-wide view of which serial port names are present and which are checked out by a
 * connector. A daemon thread started in the static initializer rescans every SCAN_PERIOD ms while
 * holding the class monitor, and every static synchronized method uses that same monitor, so both
 * sets change only under it. Callers block in ensureInit until the first scan has run. When a
 * checked-out port vanishes between scans, its connector is removed and shut down.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.autodetect.CommDetector;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This class maintains the list of all connected CommPorts and those that were checkedout.
 *
 */
class CommPortManager {

    /**
     * Pause in milliseconds between two scans; the sleep happens outside the lock so other callers
     * can run in between.
     */
    private static final int SCAN_PERIOD = 2000; // 2 Sec
    /**
     * Port names seen by the latest scan; only the scanner thread replaces them.
     */
    private static final HashSet<String> existingPorts;
    /**
     * Ports handed out through checkout, mapped to the connector that holds each one.
     */
    private static final HashMap<String, CommPortConnector> checkedoutPorts;
    /**
     * Set by the first completed scan and read under the class monitor by ensureInit.
     */
    private static boolean isInit;

    static {
        existingPorts = new HashSet<String>();
        checkedoutPorts = new HashMap<String, CommPortConnector>();
        isInit = false;

        Thread t = new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    while (true) {
                        HashSet<String> disconnectedPorts = new HashSet<String>();

                        synchronized (CommPortManager.class) {
                            Collection<String> currentPorts = CommDetector.getAllCommPorts();

                            // Disconnected ports are those in the previous scan but not in this
                            // one; e.g. previous {COM1, COM2} and current {COM2, COM3} give
                            // {COM1}, and the two set steps below leave {COM2, COM3}.
                            for (String p : existingPorts) {
                                if (!currentPorts.contains(p)) {
                                    disconnectedPorts.add(p);
                                }
                            }
                            existingPorts.removeAll(disconnectedPorts);
                            existingPorts.addAll(currentPorts);

                            // Wakes every thread blocked in ensureInit, once, after the first
                            // scan.
                            if (!isInit) {
                                isInit = true;
                                CommPortManager.class.notifyAll();
                            }

                            for (String port : disconnectedPorts) {
                                try {
                                    // The mapping is removed before shutdown, so a port that comes
                                    // back can be checked out again; a shutdown error skips only
                                    // that port.
                                    CommPortConnector connector = checkedoutPorts.remove(port);
                                    if (connector != null) {
                                        connector.shutdown();
                                    }
                                } catch (IOException e) {
                                    /* ignore */
                                }
                            }
                        }
                        Thread.sleep(SCAN_PERIOD);
                    }
                } catch (InterruptedException e) {
                    /* thread interrupted */
                }
            };
        });
        // Daemon, so the endless scan loop does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Holds the class monitor, which wait releases so the scanner's synchronized block can run and
     * set isInit.
     */
    private static synchronized void ensureInit() {
        if (!isInit) {
            try {
                CommPortManager.class.wait();
            } catch (InterruptedException e) {
                Logger.getLogger(CommPortManager.class).error("cannot init", e);
            }
        }
    }

    static synchronized Collection<String> getAllPorts() {
        ensureInit();
        // Returns a shallow copy, so the caller can iterate while later scans change the live set.
        return (HashSet<String>) existingPorts.clone();
    }

    /**
     * Not synchronized as a whole: the monitor is taken per port, so the scanner can run between
     * ports, and notifyListener is called after the lock is released.
     */
    static void scanKnownFreePorts(DeviceDetection consumer) {
        ensureInit();

        for (String port : CommDetector.getKnownCommPorts()) {
            CommPortConnector connector = null;
            synchronized (CommPortManager.class) {
                // Ports already checked out are skipped. A failed open or handshake drops only
                // that port; if the consumer refuses a connector, the loop stops and that
                // connector is not reported.
                if (!checkedoutPorts.containsKey(port)) {
                    try {
                        connector = new CommPortConnector(port, CommDetector.getConfiguredBaudRate(port));
                        connector.handshake();
                        if (!consumer.addKnownFreePort(connector)) {
                            break;
                        }
                    } catch (IOException e) {
                        connector = null;
                    }
                }
            }
            if (connector != null) {
                consumer.notifyListener(connector);
            }
        }
    }

    static synchronized boolean isPortCheckedout(String port) {
        ensureInit();
        return checkedoutPorts.containsKey(port);
    }

    static synchronized void checkout(String port, CommPortConnector connector) {
        ensureInit();
        // A second checkout of the same port is rejected, and a port missing from the latest scan
        // is silently not recorded.
        if (checkedoutPorts.containsKey(port)) {
            throw new IllegalArgumentException("Port " + port + " is already checked out");
        }
        if (existingPorts.contains(port)) {
            checkedoutPorts.put(port, connector);
        }
    }

    static synchronized void checkin(String port) {
        ensureInit();
        // Removing a port that is not checked out does nothing.
        checkedoutPorts.remove(port);
    }

}
