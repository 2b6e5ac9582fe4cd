/*
 * Bridges the VM's Java debugger channel to the KDP debugger. Records from the VM are written into
 * a pipe whose reading end KDP obtains from getVmToKdpInputStream. Bytes that KDP writes to
 * getKdpToVmOutputStream are sent as packets on CHANNEL_JAVA_DEBUGGER, and each write blocks until
 * the VM has opened the channel. handleOpen sets the KDP classpath from the VM hash, marks the VM
 * connected and wakes blocked writers; handleClose and close clear that flag and either replace
 * the pipe or flag it so the next session gets a fresh one.
 */
package com.oracle.vmagent.proxy;

import com.oracle.kdp.VMDebugConnection;
import com.oracle.vmagent.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * This class represents IDE major debugging flow.
 */
public class DebuggerHandler implements RecordHandler, VMDebugConnection {

    /**
     * Writing end of the VM-to-debugger pipe, fed by handleRecord.
     */
    PipedOutputStream outPipeVmToDbg;
    CustomPipedInputStream inPipeVmToDbg;
    OutputStream dbgToVmStream;
    ProxyInternal proxy;
    /**
     * Gates waitForVMReady; handleOpen, handleClose and close change it, and writers wait on this
     * object's monitor.
     */
    boolean vmConnected = false;
    long vmHash;
    /**
     * Set by close so the next handleOpen rebuilds the pipe.
     */
    boolean pipesClosed = false;

    class CustomPipedInputStream extends PipedInputStream {
        DebuggerHandler debuggerHandler;

        CustomPipedInputStream(PipedOutputStream src, DebuggerHandler handler) throws IOException {
            super(src);
            debuggerHandler = handler;
        }

        /**
         * Does nothing, so KDP closing its input stream leaves the pipe in place; only the writing
         * end is ever closed by this class.
         */
        @Override
        public void close() throws IOException {
        }
    }

    void waitForVMReady() {
        synchronized (this) {
            // Loops because a notifyAll can arrive before vmConnected is set; an interrupt ends
            // the wait early and the caller goes on to send.
            while (vmConnected == false) {
                try {
                    Logger.debug("Proxy-KDP: waiting for VM connect");
                    this.wait();
                    Logger.debug("Proxy-KDP: VM connected");
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    public DebuggerHandler(ProxyInternal proxy) throws IOException {
        super();

        this.proxy = proxy;
        createVmToDbgPipe();

        // Every write variant waits for the VM and then sends its bytes as one packet; send
        // failures are only logged, so the writer never sees an IOException.
        dbgToVmStream = new OutputStream() {
            @Override
            public void write(byte b[]) {
                Logger.debug("KDP->VM byte[" + b.length + "]");
                waitForVMReady();
                try {
                    DebuggerHandler.this.proxy.sendPacket(Channel.CHANNEL_JAVA_DEBUGGER, b, b.length);
                } catch (IOException ex) {
                    Logger.error("Proxy-KDP: sending packet failed");
                }
            }

            @Override
            public void write(byte[] buf, int off, int nbytes) {
                Logger.debug("KDP->VM byte[" + nbytes + "]");
                waitForVMReady();

                // sendPacket takes an array and a length counted from index 0, so the slice at off
                // is copied into its own array first; e.g. off 4 and nbytes 3 send buf[4..6].
                byte res[] = new byte[nbytes];

                System.arraycopy(buf, off, res, 0, nbytes);
                try {
                    DebuggerHandler.this.proxy.sendPacket(Channel.CHANNEL_JAVA_DEBUGGER, res, nbytes);
                } catch (IOException ex) {
                    Logger.error("sending packet failed");
                }
            }

            @Override
            public void write(int value) {
                Logger.debug("KDP->VM byte[1]");
                waitForVMReady();
                byte buf[] = new byte[1];

                buf[0] = (byte) value;
                try {
                    DebuggerHandler.this.proxy.sendPacket(Channel.CHANNEL_JAVA_DEBUGGER, buf, 1);
                } catch (IOException ex) {
                    Logger.error("Proxy-KDP: sending packet failed");
                }
            }
        };
        Logger.debug("Proxy-KDP initialized");
    }

    /**
     * On failure the error is only logged, and the pipe fields keep their previous values.
     */
    private void createVmToDbgPipe() {
        try {
            outPipeVmToDbg = new PipedOutputStream();
            inPipeVmToDbg = new CustomPipedInputStream(outPipeVmToDbg, this);
        } catch (IOException e) {
            Logger.error("Proxy-KDP error." +
                         " Piped streams opening error. " + e);
        }
    }

    private void setKDPClassPath(long vmHash) {
        String classPath = proxy.getOptions().configDir;

        // For vmHash 0x1a2b this gives configDir + "/classes/kdp_classes_00001a2b.zip"; the hash
        // is printed as at least eight lowercase hex digits.
        classPath = classPath + String.format("/classes/kdp_classes_%08x.zip", vmHash);

        File f = new File(classPath);

        // An unreadable file is only logged, and KDP keeps whatever classpath it had.
        if (!f.canRead()) {
            Logger.error("Proxy-KDP: Invalid KDP classpath " + classPath);
        } else {
            try {
                classPath = f.getCanonicalPath();
                Logger.debug("Proxy-KDP: KDP classpath set to " + classPath);
                proxy.getKDP().setClasspath(classPath);
            } catch (IOException e) {
                Logger.debug("Proxy-KDP: " + "Failed to set KDP classpath: " + classPath);
            }
        }
    }

    @Override
    public void handleOpen(int channel, long arg) {
        Logger.debug("Proxy-KDP: vmHash = 0x%08x", arg);
        vmHash = arg;
        setKDPClassPath(vmHash);
        // A pipe closed by close() is replaced before KDP is told the VM connected, so KDP reads
        // from the new stream.
        if (pipesClosed) {
            createVmToDbgPipe();
            pipesClosed = false;
        }
        proxy.getKDP().notifyVMConnect();
        synchronized (this) {
            notifyAll();
        }

        Logger.debug("Proxy-KDP: VM opened debugger channel connection");
        // Set before the second notifyAll so writers woken here leave their wait loop.
        vmConnected = true;
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void handleClose(int channel) throws IOException {
        Logger.debug("Proxy-KDP: VM closed dbg channel");
        try {
            vmConnected = false;
            // Closing the writing end lets KDP's reader see end of stream once buffered data is
            // consumed; a new pipe is then made for the next session.
            outPipeVmToDbg.close();
            createVmToDbgPipe();
        } catch (IOException e) {
            Logger.debug("Proxy-KDP: handleClose() failed + " + e);
        }
    }

    @Override
    public void handleRecord(int channel, byte[] header, byte[] payload) throws IOException {
        int nbytes = payload.length;

        // Only the payload is forwarded; the header is counted in the log and then dropped.
        Logger.debug("KDP<-VM byte[" + nbytes + (header == null ? "]" : ("+" + header.length + "]")));
        try {
            // Writing into the pipe can block until KDP reads if the pipe buffer is full, and
            // flush wakes a reader waiting for data.
            outPipeVmToDbg.write(payload, 0, nbytes);
            outPipeVmToDbg.flush();
        } catch (IOException e) {
            Logger.debug("Proxy-KDP: handleRecord() failed, " + e);
        }
    }

    @Override
    public InputStream getVmToKdpInputStream() {
        return inPipeVmToDbg;
    }

    @Override
    public OutputStream getKdpToVmOutputStream() {
        return dbgToVmStream;
    }

    @Override
    public boolean isVMConnected() {
        return vmConnected;
    }

    @Override
    public void close() {
        try {
            // The input close is the no-op override and the output stream uses the default close,
            // so in effect only the pipe's writing end is closed here.
            outPipeVmToDbg.close();
            inPipeVmToDbg.close();
            dbgToVmStream.close();
            pipesClosed = true;
            vmConnected = false;
        } catch (IOException e) {
            Logger.debug("Proxy-KDP: close() failed + " + e);
        }
    }

}
