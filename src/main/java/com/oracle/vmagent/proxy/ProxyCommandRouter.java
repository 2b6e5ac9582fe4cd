/*
 * Carries proxy commands between this host and a device over a JavaChannel: outgoing commands are
 * serialized and sent, and incoming records are deserialized and handed to a listener. Incoming
 * requests and notifications go to a listener chosen by the command's class, while responses go to
 * the listener stored for the equal command that was sent. handleOpen must run before any record
 * or send, because it builds the serialize manager and sets the ready flag that handleRecord
 * asserts and sending checks. close clears that flag and tells every registered listener, but
 * keeps the serialize manager for the next open.
 */
package com.oracle.vmagent.proxy;

import com.oracle.midp.proxy.HostDownloadHandler;
import com.oracle.midp.proxy.JavaChannel;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ProxyCommandListener;
import com.oracle.midp.proxy.ProxySerializeManager;
import com.oracle.swm.ConnectionStatusListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ProxyCommandRouter implements RecordHandler {
	private static final Logger LOGGER = Logger.getLogger(ProxyCommandRouter.class);
	
	private final ProxyInternal proxy;

	private JavaChannel javaChannel;
	private ProxySerializeManager serializeManager;

	private String configDir;

	/**
	 * Set to true by handleOpen and to false by close; sending is refused while it is false.
	 */
	private boolean isReady;
	/**
	 * Only read by handleOpen, and only to log that a reconnect happened.
	 */
	private boolean wasConnectionClosed;

	private ConnectionStatusListener readyListener;

	/**
	 * Keyed by the sent command, so an incoming response only finds its listener if it equals the
	 * original request under ProxyCommand's equals and hashCode. Senders and the dispatch thread
	 * both change it.
	 */
	private Map<ProxyCommand, ProxyCommandListener> responseListeners
					= new ConcurrentHashMap<ProxyCommand, ProxyCommandListener>();
	/**
	 * Looked up by the exact runtime class of an incoming command, so a listener registered for a
	 * superclass is not found for a subclass.
	 */
	private HashMap<Class, ProxyCommandListener> notificationListeners
					= new HashMap<Class, ProxyCommandListener>();
	
	/**
	 * Attempt count used by the two-argument sendCommand.
	 */
	private final int DEFAULT_ATTEMPTS = 3;
	
	public ProxyCommandRouter(ProxyInternal proxy) {
		this.proxy = proxy;
		
		final boolean isLittleEndian = proxy.getOptions().isLittleEndian;
		
		// The router is passed to the channel as its RecordHandler.
		this.javaChannel = new JavaChannel(proxy, isLittleEndian, 8, this);
		this.configDir = proxy.getOptions().configDir;

		// The handler is not stored here; only its constructor runs, with this router and the
		// proxy.
		new HostDownloadHandler(this, this.proxy);
	}
	
	public ProxyInternal getProxy() {
		return proxy;
	}

	public boolean isConnectionReady() {
		return isReady;
	}

	public void setReadyListener(ConnectionStatusListener readyListener) {
		this.readyListener = readyListener;
	}
	
	// --- RecordHandler -----------------------------------------------------

	public void handleOpen(int hdrSize, long hash) throws IOException {
		LOGGER.debug(">> Router: hash was received, hash=" + Long.toHexString(hash));
		// With assertions enabled, a second open without a close in between fails here.
		assert !isReady : "Invalid ready status on hash handling";

		if (wasConnectionClosed) {
			LOGGER.debug(">> Router: reconnect has happened");
		}

		// Built only on the first open, from that open's hash; later opens after a close reuse it
		// even if their hash differs.
		if (null == serializeManager) {
			LOGGER.debug(">> Router: serialize manager is being created for hash: 0x"
					+ Long.toHexString(hash));

			try {
				serializeManager = new ProxySerializeManager(hash, configDir);
			}
			catch (FileNotFoundException e) {
				// The hash is reported in hex with status 7 before the exception leaves, and
				// isReady stays false, so later sends fail with ChannelIsNotReady.
				ProxyStarter.notifyProxyStatus(proxy, 7, Long.toHexString(hash));
				// Report the failure to the caller as well.
				throw e;
			}

			LOGGER.debug(">> Router: serialize manager is created successfully");
		}

		// The first successful open flips isReady to true and notifies the ready listener.
		updateReadyStatusAndNotifyListener(true);
	}

	/**
	 * Does nothing; readiness is cleared only by close().
	 */
	public void handleClose(int hdrSize) {
	}
	
	public void handleRecord(int hdrSize, byte[] header, byte[] data) throws IOException {
		int length = data.length;
		LOGGER.debug(">> Router: data was received, size=" + length);
		
		assert isReady : "Invalid ready status on record handle";

		// Returns null when the data cannot be decoded, which ends in the warning at the bottom.
		ProxyCommand command = serializeManager.deserialize(data);

		LOGGER.debug(">> Router: received the command: " + command);
		if (command != null) {
			ProxyCommandListener listener;
			if (!command.isResponse()) {
				listener = notificationListeners.get(command.getClass());
				if (listener != null) {
					listener.commandReceived(command);
					LOGGER.debug("Router: notification/request command was processed");
				}
				else {
					LOGGER.warn("Router: no notification/request listener found for " + command);
				}
			}
			else {
				listener = responseListeners.get(command);
				if (listener != null) {
					// A true result means no further responses are expected. The two-argument
					// remove drops the entry only if it still maps to this listener, so a listener
					// stored meanwhile by an equal command is kept.
					if (listener.commandReceived(command)) {
					    responseListeners.remove(command, listener);					    
					    LOGGER.debug("Router: command was processed and the listener was removed from the response listeners queue");
					}
					else {
					    LOGGER.debug("Router: command was processed but the listener was kept in the response listeners queue since more responses to the command are awaited");
					}
				}
				else {
					LOGGER.warn("Router: no response listener found for " + command);
				}
			}
		}
		else {
			LOGGER.warn("Router: de-serialization failure");
		}
	}
	
	// --- Utility methods ---------------------------------------------------

	private void updateReadyStatusAndNotifyListener(boolean isReady) {
		LOGGER.debug(">> Router: ready status changed to " + isReady);
		
		// Repeated calls with the same value are not forwarded, so calling close twice notifies
		// the listener once.
		if (this.isReady == isReady) {
			return;
		}

		this.isReady = isReady;
		
		if (readyListener != null) {
			readyListener.notifyStatusChanged(proxy, isReady);
		}
	}

	// --- Public interface --------------------------------------------------

	public void close() throws IOException {
		LOGGER.debug("Router: the connection is closed");
		
		wasConnectionClosed = true;
		
		updateReadyStatusAndNotifyListener(false);
		
		// Notify command listeners that the connection is closed
		for (ProxyCommandListener listener: notificationListeners.values()) {
		    listener.connectionClosed();
		}
        for (ProxyCommandListener listener: responseListeners.values()) {
            listener.connectionClosed();
        }
	}

	public boolean sendCommand(ProxyCommand command,
			ProxyCommandListener listener) throws IOException {

		return sendCommand(command, listener, DEFAULT_ATTEMPTS);
	}
	
	public boolean sendCommand(ProxyCommand command,
			ProxyCommandListener listener, int attempts) throws IOException {
	
		// Only general IOExceptions are retried, with 200 ms between tries. With 3 attempts and
		// three failures, a plain IOException with no message follows, and an attempt count of
		// zero or less throws at once. A null command or a serialization failure returns false on
		// the first try.
		for (int i = 0; i < attempts; ++i) {
            try {
                return sendCommandInternal(command, listener);
            } catch (ChannelIsNotReady | PacketIsNotAccepted e) {
                throw e;
            } catch (IOException e) {
                LOGGER.warn("Router: data send fail... retry", e);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
        
        throw new IOException();
	}
	
	/**
	 * Serializes the whole command just to test it. It must only be called after handleOpen has
	 * created the serialize manager.
	 */
	public boolean isCommandSupported(ProxyCommand command) {
		if(null != serializeManager.serialize(command))
			return true;

		return false;
	}
	
	private boolean sendCommandInternal(ProxyCommand command,
			ProxyCommandListener listener) throws IOException {

		if (command == null) {
		 	return false;
		}
		
		if (!isReady) {
			LOGGER.error("Router: sendCommand() failed because there is no connection to device");
			throw new ChannelIsNotReady("There is no connection to device");
		}
		
		LOGGER.debug("<< Router: sending command " + command);
		
		byte[] data = serializeManager.serialize(command);

		if (data == null) {
			LOGGER.warn("Router: serialization failure");
			
			return false;
		}

		// Stored before sending, so a fast response finds its listener. An equal command sent
		// later replaces this entry.
		if (listener != null) {
			responseListeners.put(command, listener);
		}

		try {
			boolean result = javaChannel.sendPacket(data);
            LOGGER.debug("<< Router: data was sent, size=" + data.length);
            if (!result) {
                LOGGER.error("Router: Data is rejected by device - packet is too big");
                // Thrown inside the try block, so the catch below also removes the listener before
                // the exception reaches sendCommand.
                throw new PacketIsNotAccepted("Command is too big");
            }

            return true;
		}
		catch (IOException e) {
		    responseListeners.remove(command);
			throw e;
		}
	}

	public void addNotificationListener(Class commandClass,
					ProxyCommandListener listener) {
		// One listener per class; registering again replaces the earlier one.
		notificationListeners.put(commandClass, listener);
	}

    /**
     * Kept as separate types so sendCommand can rethrow them without retrying.
     */
    public static class ChannelIsNotReady extends IOException {
        public ChannelIsNotReady(String message) {
            super(message);
        }
    }
    
    public static class PacketIsNotAccepted extends IOException {
        public PacketIsNotAccepted(String message) {
            super(message);
        }
    }
}
