/*
 * Sends i3test run and stop requests to the VM through a ProxyCommandRouter and turns the
 * responses to a run request into I3TestStatusListener callbacks. run registers a RunListener with
 * the request, and the router hands it each response. The listener maps the status to a code and
 * tells the router whether to close the connection, keeping it open only while the tests report
 * being in progress.
 */
package com.oracle.midp.swm;

import com.oracle.midp.proxy.I3TestCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ProxyCommandListener;
import com.oracle.swm.I3TestManager;
import com.oracle.swm.I3TestStatusListener;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class I3TestManagerImpl implements I3TestManager {
    
    private static final Logger LOGGER = Logger.getLogger(I3TestManagerImpl.class);

    private ProxyCommandRouter router;

    public I3TestManagerImpl(ProxyCommandRouter router) {
        this.router = router;        
    }

    public void run(String[] args, I3TestStatusListener listener) throws IOException {
        // Run the tests by delegating the request to the router
        I3TestCommand request = new I3TestCommand(I3TestCommand.ACTION_RUN, args);
        
        ProxyCommandListener cmdListener = new RunListener(listener);
        
        // A false result means the request was not sent, so the caller's listener gets
        // START_FAILED here instead of through RunListener.
        boolean status = router.sendCommand(request, cmdListener);
        if (!status) {
            LOGGER.error("SWM: I3TestManagerImpl.run() failed to send the command: " + request);
            if (listener != null) {
                listener.notifyStatusChanged(I3TestStatusListener.START_FAILED);                
            }
        }

        LOGGER.debug("SWM: I3TestManagerImpl.run() sent the request: " + request);
    }

    public void cancel() throws IOException {
        // Cancel the tests by delegating the request to the router
        I3TestCommand request = new I3TestCommand(I3TestCommand.ACTION_STOP, new String[0]);
        
        // No command listener is registered for the stop request, so its responses are not
        // reported to the caller.
        boolean status = router.sendCommand(request, null);
        if (!status) {
            LOGGER.error("SWM: I3TestManagerImpl.cancel() failed to send the command: " + request);
        }
        
        LOGGER.debug("SWM: I3TestManagerImpl.cancel() sent the request: " + request);
    }

    /**
     * Notify i3test status change.
     */
    private class RunListener implements ProxyCommandListener {
        private I3TestStatusListener listener;
        
        RunListener(I3TestStatusListener listener) {
            this.listener = listener;
        }
        
        public boolean commandReceived(ProxyCommand cmd) {
            // Returning true asks the router to close the connection, as ProxyCommandListener
            // defines; only the in-progress case returns false.
            boolean closeConnection = true;
            LOGGER.debug("SWM: I3TestManagerImpl.RunListener received the response: " + cmd);

            // Map the command status to the I3TestStatusListener status code
            switch (cmd.status) {
                case ProxyCommand.STATUS_INPROGRESS: // Just status update
                    notifyStatusChanged(I3TestStatusListener.RUNNING);
                    closeConnection = false;    // Don't close the connection
                    break;
                case ProxyCommand.STATUS_OK:
                    notifyStatusChanged(I3TestStatusListener.COMPLETED);
                    break;
                case ProxyCommand.STATUS_INVALID_ARGUMENT:
                    notifyStatusChanged(I3TestStatusListener.INVALID_PARAM);
                    break;
                // Every other status, including UNPROCESSED and the remaining error codes, is
                // reported as START_FAILED.
                default:
                    notifyStatusChanged(I3TestStatusListener.START_FAILED);
            }

            LOGGER.debug("SWM:  I3TestManagerImpl.RunListener has notified the listener");

            return closeConnection;
        }

        public void connectionClosed() {
            LOGGER.debug("SWM: I3TestManagerImpl.RunListener: the connection is closed");
            notifyConnectionClosed();
        }

        /**
         * The I3TestStatusListener may be null, in which case status changes and the
         * connection-closed notice are dropped.
         */
        private void notifyStatusChanged(int status) {
            if (listener != null) {
                listener.notifyStatusChanged(status);
            }
        }

        private void notifyConnectionClosed() {
            if (listener != null) {
                listener.notifyConnectionClosed();
            }
        }
    }
    
}
