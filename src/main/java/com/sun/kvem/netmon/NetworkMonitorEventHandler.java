/*
 * Receives records from a proxy channel, decodes each one into a NetworkMonitorEvent with a
 * MeepSerializeManager and passes it to the registered listener. The serializer is created lazily
 * on handleOpen from the channel hash and the proxy's config directory, and close clears it so a
 * later open creates a fresh one. handleRecord relies on that open having succeeded; if the
 * serializer is missing, the failure is caught and logged like any other decoding error. The
 * listener can be set or replaced at any time through setEventListener.
 */
package com.sun.kvem.netmon;

import com.oracle.midp.proxy.MeepSerializeManager;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.proxy.ProxyUtil;
import com.oracle.vmagent.proxy.RecordHandler;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class NetworkMonitorEventHandler implements NetworkMonitorState,
        RecordHandler {
    private static final Logger LOGGER = Logger
            .getLogger(NetworkMonitorEventHandler.class);
    
    /**
     * Null until handleOpen succeeds and again after close; records cannot be decoded while it is
     * null.
     */
    private MeepSerializeManager serializeManager = null;

    private NetworkMonitorEventListener   listener;
    
    private String configDir;
    private ProxyInternal proxy;
    
    public NetworkMonitorEventHandler(Proxy proxy) {
    	// Converts to the internal proxy view, whose options supply the config directory used
    	// later when the serializer is created.
    	this.proxy = ProxyUtil.of(proxy);
     	this.configDir = this.proxy.getOptions().configDir;
        LOGGER.debug("NetMonAgentHandler instance is created");
    }
    
    @Override
    public void handleOpen(final int id, long channelHash) {
	    // Only the first open after construction or close creates a serializer; later opens keep
	    // the existing one even with another channel hash.
	    if (null == serializeManager) {
	        LOGGER.debug("NetMonAgentHandler channel hash: 0x" + Long.toHexString(channelHash));
	        try {
	            serializeManager = MeepSerializeManager.getInstance(channelHash, this.configDir);
	        } catch (FileNotFoundException ex) {
	            // A missing file for this channel hash is reported to proxy status listeners as a
	            // version incompatibility, and serializeManager stays null.
	            ProxyStarter.notifyProxyStatus(this.proxy, ProxyStatusListener.PROXY_VERSION_INCOMPATIBLE, Long.toHexString(channelHash));
	        }
        }
	}

	/**
	 * @see com.oracle.vmagent.proxy.RecordHandler#handleClose(int)
	 */
	@Override
	public void handleClose(final int id) {
	    
	}

	/**
	 * @see com.oracle.vmagent.proxy.RecordHandler#handleRecord(int, byte[],
	 *      byte[])
	 */
	@Override
    public void handleRecord(final int id, final byte[] header,
            final byte[] data) throws IOException {
        try {
            LOGGER.debug("NetMonAgentHandler received data: length = " + data.length);
            NetworkMonitorEvent event = (NetworkMonitorEvent) serializeManager
                    .deserialize(data);

            LOGGER.debug("NetMonAgentHandler received event: " + event.toString());

            // Reading the field once into a local makes the null check and the call use the same
            // listener, even if setEventListener replaces it in between.
            NetworkMonitorEventListener listener = this.listener;
            if (null != listener) {
                listener.newNetworkMonitorEventReceived(event);
            }
        } catch (Exception ex) {
            // Every failure here, including a decoding error, a wrong object type or a null
            // serializer, is only logged at debug level: the record is dropped and no exception
            // reaches the caller.
            LOGGER.debug("NetMonAgentHandler's received truncated data: " + ex);
        }
    }

    /**
     * @see com.sun.kvem.netmon.NetworkMonitorState#setEventListener(com.sun.kvem.netmon.NetworkMonitorEventListener)
     */
    @Override
    public void setEventListener(NetworkMonitorEventListener listener) {
        LOGGER.debug("NetMonAgentHandler registers event handler");
        this.listener = listener;
    }

    /**
     * @see com.oracle.vmagent.proxy.RecordHandler#close()
     */
    @Override
    public void close() throws IOException {
        LOGGER.debug("NetMonAgentHandler closed");
        // Dropping the serializer means the next handleOpen builds a new one for its own channel
        // hash.
        serializeManager = null;
    }
    
}
