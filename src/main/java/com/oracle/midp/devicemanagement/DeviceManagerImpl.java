package com.oracle.midp.devicemanagement;

import com.oracle.devicemanagement.DeviceManager;
import com.oracle.devicemanagement.ShutdownListener;
import com.oracle.devicemanagement.ShutdownState;
import com.oracle.midp.proxy.DumpHeapCommand;
import com.oracle.midp.proxy.NetReconnectCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ShutdownCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Device manager implementation
 *
 */
public class DeviceManagerImpl implements DeviceManager {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(DeviceManagerImpl.class);

    /** registered device shutdown listeners */
    private Set<ShutdownListener> listeners = new HashSet<ShutdownListener>();

    /** command sender. Is being used for sending commands to the device */
    private ProxyCommandRouter commandRouter;

    /** proxy for device management */
    private Proxy proxy;

    /**
     * Both references are kept as given; the proxy field is not read anywhere in this class.
     */
    public DeviceManagerImpl(ProxyCommandRouter commandRouter, Proxy proxy) {
        this.proxy = proxy;
        this.commandRouter = commandRouter;
    }


    @Override
    public boolean shutdown() throws IOException {
        return sendShutdownCommand(false);
    }

    @Override
    public boolean reboot() throws IOException {
        return sendShutdownCommand(true);
    }

    @Override
    public boolean networkReconnect() throws IOException {
        NetReconnectCommand cmd = new NetReconnectCommand();
        ResponseWaiter responseWaiter = new ResponseWaiter();
        // When sendCommand returns false, nothing is awaited and the method reports failure.
        if (commandRouter.sendCommand(cmd, responseWaiter)) {
            ProxyCommand response = responseWaiter.waitForResponse();
            // Only status 1 counts as success; a null response, which waitForResponse can return,
            // counts as failure.
            if (response == null || response.status != ProxyCommand.STATUS_OK) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void addShutdownListener(ShutdownListener sl) {
        LOGGER.debug("SWM: DeviceManagerImpl.addShutdownListener() was called");
        if (sl != null) {
            listeners.add(sl);
        }
    }

    @Override
    public void removeShutdownListener(ShutdownListener sl) {
        LOGGER.debug("SWM: DeviceManagerImpl.removeShutdownListener() was called");
        if (sl != null) {
            listeners.remove(sl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dumpHeap(boolean perform_gc) throws IOException {
        // Uses the same send-and-wait pattern as networkReconnect, so a command that could not be
        // sent also yields false.
        DumpHeapCommand cmd = new DumpHeapCommand(perform_gc);
        ResponseWaiter responseWaiter = new ResponseWaiter();
        if (commandRouter.sendCommand(cmd, responseWaiter)) {
            ProxyCommand response = responseWaiter.waitForResponse();
            if (response == null || response.status != ProxyCommand.STATUS_OK) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * send shutdown or reboot command
     * @param isReboot
     * @return true is device replied we can do it or else otherwise
     * @throws IOException
     */
    private boolean sendShutdownCommand(boolean isReboot) throws IOException {
       ShutdownCommand cmd = new ShutdownCommand(isReboot);
       ResponseWaiter responseWaiter = new ResponseWaiter();
       // Unlike the other commands, a failed send here is also logged.
       if (commandRouter.sendCommand(cmd, responseWaiter)) {
        LOGGER.debug("DeviceManagerImpl.sendShutdownCommand() sent request and waiting for a reply, request was: " + cmd);
        ProxyCommand response = responseWaiter.waitForResponse();
        LOGGER.debug("DeviceManagerImpl.sendShutdownCommand() received the reply: " + response);
        if (response == null) {
            LOGGER.error("DeviceManagerImpl.sendShutdownCommand() got null response on the command: " + cmd);
            return false;
        }
        // notify all registered ShutdownListeners that we are shutting down
        if (response.getStatus() == ProxyCommand.STATUS_OK) {
            notifyShutdownListeners(isReboot?ShutdownState.REBOOT:ShutdownState.SHUTDOWN);
            return true;
        }
       } else {
           LOGGER.error("DeviceManagerImpl.sendShutdownCommand(): failed to send command: " + cmd);
       }
       return false;
    }

    /**
     * notifies all registered ShutdownListeners about device is going to be rebooted or shut down
     * @param state reboot or shutdown
     */
    private void notifyShutdownListeners(ShutdownState state) {
        // Listeners are called on the caller's thread in HashSet order. An exception thrown by one
        // listener stops the rest and propagates out of shutdown or reboot.
        for (ShutdownListener listener : listeners) {
            listener.notifyDeviceShutdown(state);
        }
    }

}
