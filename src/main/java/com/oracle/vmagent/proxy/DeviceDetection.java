/*
 * Runs one device search at a time and reports each connection it finds to a DetectionListener.
 * detectDevices starts a thread that broadcasts over UDP, arms a watchdog timer for the timeout
 * and starts a second thread for serial ports; the first thread then reports each new UDP
 * responder until cancelled. The serial thread first handshakes the known ports from CommDetector
 * and reports each one, then reports the other present ports as one batch without a handshake.
 * cancel, called by the watchdog or the caller, stops both searches, clears the global in-progress
 * flag and calls finished.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.autodetect.CommDetector;
import com.oracle.vmagent.proxy.autodetect.UDPDetector;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * DeviceDetection class controls device connection detection process.
 *
 */
public class DeviceDetection {

    /**
     * Callbacks run on the detection and timer threads; detected may be called many times, and
     * finished is called from cancel.
     */
    public interface DetectionListener {
        void detected(DeviceDetection source, Collection<ProxyConnector> connectors);
        void finished(DeviceDetection source);
    }
    
    private static final Logger LOGGER = Logger.getLogger(DeviceDetection.class);

    private final DetectionListener listener;
    private final int timeout;
    /**
     * Set once by cancel. Worker loops poll it, and the monitor on this object makes setting it
     * atomic with a worker's permit check.
     */
    private AtomicBoolean cancelDetection = new AtomicBoolean(false);
    /**
     * One permit per detection thread; cancel takes one, so it waits while both threads still hold
     * theirs.
     */
    private Semaphore cancelDetectionSemaphore = new Semaphore(2);    
    /**
     * Names reported by the handshake pass, so the later batch does not report them again.
     */
    private final Set<String> knownCommPortNames = new HashSet<String>();
    private UDPDetector udpDetector;
    
    /**
     * Shared by all instances, so a second detectDevices fails until cancel runs.
     */
    private static AtomicBoolean inProgress = new AtomicBoolean(false);

    private DeviceDetection(DetectionListener listener, int timeout) {
        this.listener = listener;
        this.timeout = timeout;
        udpDetector = new UDPDetector(ProxyStarter.getGlobalOptions());
    }

    public void cancel() {
        synchronized (cancelDetection) {
            // getAndSet makes repeat calls, such as the watchdog firing after a manual cancel,
            // return at once without calling finished again.
            if (!cancelDetection.getAndSet(true)) {
                /* protect from repeat call */
                udpDetector.cancel();
                cancelDetectionSemaphore.acquireUninterruptibly();
            } else {
                return;
            }
        }
        inProgress.set(false);
        listener.finished(this);
    }
    
    private void startDetectionProcess(String description, final Runnable process) {
        new Thread(new Runnable() {
            public void run () {
                boolean acquired = false;
                // Checking the flag and acquiring under the same monitor as cancel means a thread
                // starting after cancellation takes no permit and releases none.
                synchronized (cancelDetection) {
                    if (!cancelDetection.get()) {
                        cancelDetectionSemaphore.acquireUninterruptibly();
                        acquired = true;
                    }
                }
                try {
                    process.run();
                } finally {
                    if (acquired) {
                        cancelDetectionSemaphore.release();
                    }
                }
            }
        },description + " Thread").start();
    }
    
    private void startDetection() {
        startDetectionProcess("IP Connections Detection", new Runnable() {
            public void run () {
                // The task cancels this timer from inside itself so the timer's thread can end.
                final Timer t = new Timer("Device Connections Detection Watchdog");
                boolean udpInitiated = false;
                try {
                    // If the broadcast cannot start, the watchdog and serial scan still run, but
                    // the UDP loop below is skipped.
                    udpDetector.initiate();
                    udpInitiated = true;
                } catch (final IOException e) {
                    LOGGER.warn("UDP device detection failed", e);
                }
                t.schedule(new TimerTask() {
                    public void run() {
                       DeviceDetection.this.cancel();
                       t.cancel();
                    }
                }, timeout);
                
                startDetectionProcess("COM Port Connections Detection", new Runnable() {

					@Override
					public void run() {
	                    // The handshake pass can stop early once addKnownFreePort reports
	                    // cancellation.
	                    CommPortManager.scanKnownFreePorts(DeviceDetection.this);
	                    if (!cancelDetection.get()) {
	                        Collection<String> commPortNames = CommPortManager.getAllPorts();
	                        Collection<ProxyConnector> commPortConnectors = new HashSet<ProxyConnector>();
	                        for (String  commPortName : commPortNames) {
	                            if (cancelDetection.get()) {
	                            	break;
	                            }
	                            // Ports already reported by the handshake pass are left out; the
	                            // rest are sent without a handshake in a single detected call.
	                            if (!knownCommPortNames.contains(commPortName)) {
	                                commPortConnectors.add(new CommPortConnector(commPortName, CommDetector.getConfiguredBaudRate(commPortName)));
	                            }
	                        }
	                        if (commPortConnectors.size() > 0) {
	                            listener.detected(DeviceDetection.this, commPortConnectors);
	                        }
	                    }
					}	                    
                });

                if (udpInitiated) {
                    try {
                        Set<SocketConnector> detectedTargets = new HashSet<SocketConnector>();
                        int port = ProxyStarter.getGlobalOptions().devicePort;
                        // Each answer becomes a connector to devicePort, reported only if
                        // detectedTargets held no equal one, so a device answering twice is
                        // reported once.
                        while (!cancelDetection.get()) {
                            udpDetector.waitResponse();
                            SocketConnector connector = new SocketConnector(udpDetector.getDetectedAddress(), port);
                            connector.setDeviceId(udpDetector.getDetectedDeviceId());
                            if (detectedTargets.add(connector)) {
                                listener.detected(DeviceDetection.this, Collections.<ProxyConnector>singleton(connector));
                            }
                        }
                    } catch (IOException e) {
                        // cancel also cancels udpDetector, so an IOException seen once the flag is
                        // set is not logged.
                        if (!cancelDetection.get()) {
                            LOGGER.warn("UDP device detection failed", e);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * A false return tells scanKnownFreePorts to stop its loop.
     */
    boolean addKnownFreePort(CommPortConnector connector) {
        if (cancelDetection.get()) {
            return false;
        }
        knownCommPortNames.add(connector.getPortName());
        return true;
    }
    
    void notifyListener(CommPortConnector connector) {
        listener.detected(this, Collections.<ProxyConnector>singleton(connector));
    }
    
    public static DeviceDetection detectDevices(DetectionListener listener, int timeout) {
        // compareAndSet lets only one caller in; only cancel clears the flag again.
        if (!inProgress.compareAndSet(false, true)) {
            throw new IllegalStateException("Device detection is in progress. Please wait till finish");
        }
        DeviceDetection result = new DeviceDetection(listener, timeout);
        result.startDetection();
        return result;
    }
    
    /**
     * Prints each connection found within 10000 ms and blocks until finished is called.
     */
    static void interactive() {
        final Object finishLock = new Object();
        System.out.println("Detecting JMEE devices:");
        DeviceDetection.detectDevices(new DeviceDetection.DetectionListener() {
            public void detected(DeviceDetection src, Collection<ProxyConnector> connectors) {
                for (ProxyConnector connector : connectors) {
                    System.out.println(" " + connector.getConnectionName() + " \"" + connector.deviceId() + "\"");
                }
            }

            public void finished(DeviceDetection src) {
                synchronized(finishLock) {
                    finishLock.notify();
                }
            }
            
        },10000);
        synchronized (finishLock) {
            try {
                finishLock.wait();
            } catch (InterruptedException e) {
                /* ignore */
            }
        }
        System.out.println("Device detection finished");
    }
}
