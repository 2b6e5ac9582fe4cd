/*
 * Serves download requests that arrive from the device. The constructor registers the handler with
 * the router for HostDownloadCommand, and each request is handled on its own thread, which fetches
 * the URL, optionally stores the bytes through the transfer manager, and sends back one
 * HostDownloadCommand response. When a filename is given and the download succeeds, the reply
 * carries only the file size. Otherwise it carries the data itself, or null data with an I/O error
 * status.
 */
package com.oracle.midp.proxy;

import com.oracle.midp.swm.ManagerFactory;
import com.oracle.midp.util.HostDownloader;
import com.oracle.transfer.TransferManager;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * accepts HostDownloadCommand requests from device and replies with HostDownloadCommand responses
 *
 */
public class HostDownloadHandler implements ProxyCommandListener {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(HostDownloadHandler.class);

    /**
     * command router reference
     */
    private ProxyCommandRouter router;

    /**
     * proxy reference
     */
    private Proxy proxy;

    /**
     * Constructor
     *
     * @param router serialize command router to device
     * @param proxy proxy to access transfer manager
     */
    public HostDownloadHandler(ProxyCommandRouter router, Proxy proxy) {
        this.router = router;
        this.proxy = proxy;
        // Registration happens in the constructor, so notifications can arrive as soon as the
        // object is built; a null router throws here.
        this.router.addNotificationListener(HostDownloadCommand.class, this);
    }

    @Override
    public boolean commandReceived(final ProxyCommand cmd) {
        // Any other command type is logged and still reported as handled by returning true.
        if (!(cmd instanceof HostDownloadCommand)) {
            LOGGER.warn("HostDownloadHandler: unexpected command received: " + cmd.getTypeAsString());
            return true;
        }

        // don't hang up receiver thread make it asynchronous
        new Thread() {

            @Override
            public void run() {
                HostDownloadCommand req = (HostDownloadCommand)cmd;
                byte[] data = null;
                int filesize = 0;
                byte status = ProxyCommand.STATUS_OK;

                try {
                    // On IOException, data becomes null and status becomes STATUS_IO_ERROR, so the
                    // else branch below sends a null-data error reply.
                    data = HostDownloader.loadResource(req.url);
                } catch (IOException ex) {
                    data = null;
                    status = ProxyCommand.STATUS_IO_ERROR;
                }
                HostDownloadCommand rsp = null;

                // With a filename, the data goes through the transfer manager and the reply
                // carries only its size. For example, a 2048-byte download yields filesize 2048
                // with STATUS_OK, while a putFile failure leaves filesize 0 with STATUS_IO_ERROR.
                if (data != null && req.filename != null) {
                    try {
                        getTransferManager().putFile(data, req.filename, true);
                        filesize = data.length;
                    } catch (IOException ioException) {
                        // cannot transfer file: report zero size with an error status
                        status = ProxyCommand.STATUS_IO_ERROR;
                    }
                    rsp = new HostDownloadCommand(req, filesize, status);
                } else {
                    rsp = new HostDownloadCommand(req, data, status);
                }

                // reply device with downloaded data or error status
                try {
                    // With a null waiter the reply is sent without awaiting an answer, and a send
                    // failure is only logged.
                    router.sendCommand(rsp, null);
                } catch (IOException ex) {
                    LOGGER.error("HostDownloadHandler: can't transfer data downloaded from url=" + req.url + " to device");
                }
            }
        }.start();

        // Returns as soon as the thread is started, before the download has finished.
        return true;
    }

    private TransferManager getTransferManager() {
        return ManagerFactory.get(proxy).getTransferManager();
    }

    @Override
    public void connectionClosed() {
        LOGGER.debug("HostDownloadHandler: connection is closed");
    }
}
