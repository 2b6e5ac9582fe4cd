/*
 * A daemon thread, started in the constructor, runs a state machine that checks the device is
 * still reachable over the keepalive channel. handleOpen moves it to NEGOTIATE, and the thread
 * then sends one AM_ALIVE byte and waits FIRST_READ_TIMEOUT_MS for handleRecord to deliver the
 * device's reply. A reply of zero suspends the check, while a nonzero reply sets the period and
 * moves to RUNNING. In RUNNING, each period it sends a probe unless other traffic arrived, and
 * disconnects through the proxy connector when nothing came back. State and timeout are changed
 * under lock; the thread waits on lock while SUSPENDED and exits once proxyStatusChanged sets
 * SHUTDOWN.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.util.Logger;

import java.io.IOException;

public class KeepaliveChannelHandler implements RecordHandler, Runnable, ProxyStatusListener {
    private final ProxyInternal proxy;

    /**
     * SUSPENDED waits on lock, NEGOTIATE and WAIT_NEGOTIATE cover the request and its reply,
     * RUNNING does periodic checks, and SHUTDOWN ends run.
     */
    enum State {
        SUSPENDED, NEGOTIATE, WAIT_NEGOTIATE, RUNNING, SHUTDOWN
    }
    private State state = State.SUSPENDED;

    /**
     * The thread sleeps this whole time after a negotiation request, whether or not the reply
     * arrives earlier.
     */
    private final static long FIRST_READ_TIMEOUT_MS = 30000;
    /**
     * The same byte serves as both the negotiation request and each periodic probe.
     */
    private final static byte AM_ALIVE_BYTE = 0x07;
    // cleared before each check, set when any record arrives on the keepalive channel
    private volatile boolean alive;

    /**
     * One shared buffer is used for every send and is never modified.
     */
    private final byte[] bufferToSend = {AM_ALIVE_BYTE};

    private final Object lock = new Object();
    /**
     * Read without the lock by Thread.sleep in the running loop; written only together with state
     * under lock.
     */
    private volatile long timeout;

    public KeepaliveChannelHandler(ProxyInternal proxy) {
        this.proxy = proxy;
        // Registration happens before the thread starts, so a PROXY_SHUTDOWN status can always end
        // the loop.
        proxy.addShutdownListener(this);
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void handleRecord(int type, byte[] header, byte[] buffer) throws IOException {
        // Only a non-empty record arriving while a reply is awaited is read as the negotiated
        // period; any other record just marks the device alive.
        if (buffer.length > 0 && state == State.WAIT_NEGOTIATE) {
            // These locals shadow the fields, so both values are computed first and then published
            // together under the lock.
            State state;
            long timeout;
            if (buffer[0] == 0) {
                Logger.debug("Keep alive thread suspended by the device's initiative");
                state = State.SUSPENDED;
                timeout = 0;
            } else {
                // The reply byte is unsigned seconds, so 5 gives 5000 ms.
                timeout = (buffer[0] & 0xFF) * 1000;
                state = State.RUNNING;
                Logger.info("Java keep alive new timeout " + timeout + " has been successfully set");
            }
            // notify only wakes a thread parked in lock.wait; during negotiation the thread is in
            // Thread.sleep and picks up the new state when the sleep ends.
            synchronized (lock) {
                this.timeout = timeout;
                this.state = state;
                lock.notify();
            }
        }
        // Set for every record, including the negotiation reply, so the current period counts as
        // answered.
        alive = true;
    }

    @Override
    public void handleOpen(int cid, long param) throws IOException {
        Logger.debug("keepalive channel opened");
        // Each open restarts negotiation, even when a period is already running, and notify wakes
        // the thread if it is suspended.
        synchronized (lock) {
            state = State.NEGOTIATE;
            timeout = 0;
            lock.notify();
        }
    }

    @Override
    public void handleClose(int channel) throws IOException {
        close();
    }

    @Override
    public void close() throws IOException {
        // No notify is needed, because the thread sees the change after its current sleep and then
        // parks in lock.wait.
        synchronized (lock) {
            state = State.SUSPENDED;
            timeout = 0;
        }
    }

    @Override
    public void run() {
        Logger.debug("Keep alive host service is starting");
        main:
        while (state != State.SHUTDOWN) {

            wait_negotiation:
            while (state == State.NEGOTIATE) {
                synchronized (lock) {
                    // Checked again under the lock because handleOpen, close or shutdown may have
                    // changed the state since the loop condition was tested.
                    if (state != State.NEGOTIATE) {
                        // state was changed by another thread
                        break wait_negotiation;
                    }
                    state = State.WAIT_NEGOTIATE;
                }
                Logger.debug("Re-negotiating keep alive timeout");

                try {
                    // 12 is the keepalive channel
                    proxy.sendPacket(Channel.CHANNEL_KEEPALIVE, bufferToSend, bufferToSend.length);
                    Thread.sleep(FIRST_READ_TIMEOUT_MS);
                } catch (IOException | InterruptedException e) {
                    Logger.error("Unexpected exception is caught during the start of keep alive thread: " + e);
                }

                // Still waiting after the full sleep means no reply came, so the device is treated
                // as gone.
                if (state == State.WAIT_NEGOTIATE) {
                    Logger.error("Keep alive service initialization failed. No response from device");
                    handleNotAlive();
                }
            }

            wait_response:
            while (state == State.RUNNING) {
                try {
                    alive = false;
                    // Traffic on other channels also proves the device is alive, so no probe is
                    // sent; the flag is reset so the next period starts fresh.
                    if (proxy.getConnectionManager().isDataReceived()) {
                        Logger.info("At least one packet was received, sending of keep alive is not required");
                        alive = true;
                        proxy.getConnectionManager().resetDataReceivedFlag();
                    } else {
                        Logger.info("Sending AM ALIVE packet to device");
                        proxy.sendPacket(Channel.CHANNEL_KEEPALIVE, bufferToSend, bufferToSend.length);
                    }
                    // A zero reply never reaches RUNNING, so this is at least 1000 ms; for
                    // example, a reply byte of 5 sleeps 5000 ms.
                    Thread.sleep(timeout);
                } catch (IOException | InterruptedException e) {
                    Logger.error("Unexpected exception is caught during the working of keep alive thread: " + e);
                }

                // A close, reopen or shutdown during the sleep leaves the loop without declaring
                // the device dead.
                if (state != State.RUNNING) {
                    break wait_response;
                }
                if (!alive) {
                    Logger.error("Java is not alive");
                    handleNotAlive();
                } else {
                    Logger.info("Java is alive");
                }
            }

            synchronized (lock) {
                // Only SUSPENDED parks the thread; any other state set meanwhile sends it straight
                // back to the outer loop.
                if (state == State.SUSPENDED) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.error("Unexpected " + e);
                    }
                    if (state == State.SHUTDOWN) {
                        break main;
                    }
                }
            }
        }
    }

    /**
     * Setting SUSPENDED makes the thread park after this call, and a failed disconnect shuts down
     * the whole proxy.
     */
    private void handleNotAlive() {
        try {
            state = State.SUSPENDED;
            timeout = 0;
            proxy.getProxyConnector().disconnect();
        } catch (IOException e) {
            Logger.error("Unexpected exception is caught during reconnecting the proxy " + e);
            proxy.shutdown();
        }
    }

    @Override
    public void proxyStatusChanged(Proxy proxy, int status, String info) {
        // 5 is the shutdown status
        if (status == ProxyStatusListener.PROXY_SHUTDOWN) {
            // The thread is woken from a suspended wait, or sees SHUTDOWN after its current sleep
            // and falls out of the main loop.
            synchronized (lock) {
                state = State.SHUTDOWN;
                lock.notify();
                Logger.debug("keepalive handler requesting shutdown");
            }
        }
    }

}
