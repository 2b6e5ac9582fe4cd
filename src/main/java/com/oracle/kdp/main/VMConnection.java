/*
 * Runs the thread that links the proxy to the VM, then feeds every JDWP packet from the VM to a
 * VMCommandProcessor. run calls init, then connect, setReady and the processor's handshake, in
 * that order. connect either waits on the VMDebugConnection for in-process streams
 * (options.useModel) or retries a socket connection every RECONNECT_PERIOD ms. After a good
 * handshake it marks options ready and wakes the threads waiting on it, then loops over
 * waitForPacket until stopFlag is set. send blocks other threads until the connection is ready or
 * stopping, and stopping this connection also stops the debugger connection.
 */
package com.oracle.kdp.main;

import com.oracle.kdp.Options;
import com.oracle.kdp.VMDebugConnection;
import com.oracle.kdp.classparser.ClassManager;
import com.oracle.kdp.io.JDWPConnection;
import com.oracle.kdp.io.Packet;
import com.oracle.kdp.io.ProxyConnectionException;
import com.oracle.kdp.io.SocketConnection;
import com.oracle.kdp.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * Connection to the Virtual Machine
 */
public class VMConnection extends ConnectionBase {
    /**
     * Debugger-side connection taken from kdpMain in init; it is handed to the command processor
     * and stopped together with this connection.
     */
    ConnectionBase debuggerConnection;
    VMCommandProcessor vmCommandProcessor;
    
    public VMConnection(Options options, ClassManager classManager, KDPMain kdpMain) {
    	super(options, classManager, kdpMain);
    }
    
    
    /**
     * Runs on the connection thread itself, so myThread names the thread that later reads packets.
     */
    void init() {
    	myThread=Thread.currentThread();
    	debuggerConnection=kdpMain.getDebuggerConnection();
    	vmCommandProcessor=new VMCommandProcessor(options, this, jdwpConnection, classManager, debuggerConnection);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
    	return "VMConnection";
    }

    @Override
	public synchronized void send(Packet packet) throws ProxyConnectionException {
    	// The loop rechecks both flags after each wakeup, because an interrupt is swallowed and
    	// wait can return with neither flag changed.
    	while (!Ready && !stopFlag) {
    		synchronized(this) {
        		try {
        			this.wait(); // NOTE for debugging messages... Thread may be in "WAITING" state
        		}
        		catch( InterruptedException e ) { }
    		}
    	}
    	// Packets sent while stopping, and null packets, are dropped without error.
    	if (stopFlag || packet==null) return;
    	try {
        	jdwpConnection.send(packet);
    	} catch (IOException e) {
    		// Turning the I/O failure into ProxyConnectionException lets callers such as run stop
    		// the connection.
    		throw new ProxyConnectionException();
    	}
    }

	@Override
	public void setStop() {
		// The guard makes repeated calls harmless; a failure while stopping the debugger side is
		// ignored so the base stop still runs.
		if (stopFlag) return;
		stopFlag=true;
		Log.LOGN(3, "stopping VMConnection");
		try {debuggerConnection.setStop();} catch (Exception e) {}	// We kill everything if the VM stops
		super.setStop();
	}
	
	/**
	 * Milliseconds to sleep between refused socket attempts.
	 */
	final static int RECONNECT_PERIOD=2000;
	
	void connect() {
		VMDebugConnection vmDebugConnection;
		if (options.useModel) {
			vmDebugConnection=kdpMain.getVMDebugConnection();
			synchronized(vmDebugConnection) {
				// stopFlag is only checked after a wakeup, so a stop while waiting takes effect
				// once vmDebugConnection is notified.
				while (!vmDebugConnection.isVMConnected()) {
					try {
						Log.LOGN(3, "VMConnection: waiting for VM");
						vmDebugConnection.wait();
					} catch (InterruptedException e) {	
					}
					if (stopFlag) return;
				}
			}
			InputStream is=vmDebugConnection.getVmToKdpInputStream();
			OutputStream os=vmDebugConnection.getKdpToVmOutputStream();
			jdwpConnection=new JDWPConnection(this, is, os, "--");
			jdwpConnection.start("KWDP VM Connection Thread");
		} else {
			
			Log.LOGN(3, "VMConnection: attempting connection to "+options.getRemoteHost()+":"+options.getRemotePort());
			while (true) {
				try {
					jdwpConnection=SocketConnection.connectToVM(options, this);
					jdwpConnection.start("KWDP VM Connection Thread");
					break;
				} catch (ConnectException e) { // Connection refused, we need to wait for the VM to start
					Log.LOGN(5, "VMConnection: VM not ready");
				} catch (IOException e) { 
					Log.LOGN(1, "VMConnection socket connection error. "+e);
					setStop();
					return;
				}
				try {
					Thread.sleep(RECONNECT_PERIOD);
				} catch (InterruptedException e) {
				}
				// The stop check comes after the sleep, so a stop takes up to one RECONNECT_PERIOD
				// (2000 ms) to end the retries.
				if (stopFlag) break;
			}
			
		}
	}
	    
/**
 * This is the actual connection thread 
 *
 */
    public void run() {
    	init();
    	
    	try {

    		connect();
    		
    		setReady();
    		
    		// A failed handshake ends the thread without calling setStop or marking options ready.
    		if (vmCommandProcessor.handshake()==false) return;
    		
    		// Notify main kvm that we have a connection, so it can continue
    		options.setReady();
    		// notifyAll must hold the options monitor; threads blocked in options.wait() then see
    		// the ready state set just above.
    		synchronized (options) {
    			options.notifyAll();
    		}

    		while (!stopFlag) {
    			Packet packet=waitForPacket();
    			// A null packet means no more input, so the loop stops both connections instead of
    			// passing null to the processor.
    			if (packet==null) { // Sanity check
    				Log.LOGN(3, "VMConnection: quitting");
    				setStop();
    				break;
    			}

    			vmCommandProcessor.process(packet);
    		}
    	} catch (ProxyConnectionException e) {
    		// Any ProxyConnectionException from the handshake or from processing ends the thread
    		// and stops both connections.
    		Log.LOGN(3, "VMConnection "+e);
    		setStop();
    	}

    	
    	Log.LOGN(3, "VMConnection thread stopped");
    }
}
