/*
 * Lets a thread block until a proxy response arrives or the connection closes. The two listener
 * callbacks set their state under this object's monitor and call notify, and waitForResponse waits
 * on the same monitor until a response is present.
 */
package com.oracle.midp.swm;

import com.oracle.midp.proxy.InvalidCommand;
import com.oracle.midp.proxy.ProxyCommandListener;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

public class ResponseWaiter implements ProxyCommandListener {

    private static final Logger LOGGER = Logger.getLogger(ResponseWaiter.class);

    private com.oracle.midp.proxy.ProxyCommand response;
    private boolean closed;

    @Override
    public boolean commandReceived(com.oracle.midp.proxy.ProxyCommand command) {
        synchronized (this) {
            // A later response overwrites an earlier one that has not been collected yet.
            this.response = command;
            notify();
            LOGGER.debug("SWM: ResponseWaiter has received a command: " + command);
        }
        return true;
    }

    @Override
    public void connectionClosed() {
        synchronized (this) {
            closed = true;
            notify();
            LOGGER.debug("SWM: ResponseWaiter was notified about connection close");
        }
    }

    public synchronized com.oracle.midp.proxy.ProxyCommand waitForResponse() throws IOException {
        // The loop re-checks after every wakeup; once a response is stored it is returned even if
        // the connection has also closed.
        while (response == null) {
            if (closed) {
                throw new IOException("Connection to the device is closed");
            }
            try {
                LOGGER.debug("SWM: ResponseWaiter is waiting for response");
                wait();
                LOGGER.debug("SWM: ResponseWaiter is awaken by command: "+response);
            } catch (InterruptedException ex) {
                LOGGER.error("SWM: ResponseWaiter was interrupted by ", ex);
                // The interrupt becomes an InterruptedIOException, so callers handle it through
                // the IOException path.
                throw new InterruptedIOException("The I/O operation has been interrupted");
            }
        }
        // An InvalidCommand reply is returned as null instead of as a command.
        return response instanceof InvalidCommand ? null : response;
    }
}
