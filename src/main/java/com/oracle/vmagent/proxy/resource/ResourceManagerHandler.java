/*
 * Sends one-byte resource queries on the resource-manager channel and passes each 8-byte reply,
 * decoded into a ResourceInfo, to the oldest waiting listener. askResourceInfo queues the listener
 * before sending, and handleRecord removes it, both under the listeners lock, so replies pair with
 * requests in the order they were sent.
 */
package com.oracle.vmagent.proxy.resource;

import com.oracle.vmagent.proxy.Channel;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.proxy.RecordHandler;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ResourceManagerHandler implements RecordHandler {

	private final LinkedList<ResourceInfoListener> listeners = new LinkedList<>();
	private final boolean isLittleEndian;
	private final ProxyInternal proxy;

	public ResourceManagerHandler(ProxyInternal prx) {
		this.proxy = prx;
		// Taken once from the proxy options; it sets the byte order handleRecord uses to decode
		// replies.
		isLittleEndian = proxy.getOptions().isLittleEndian;
	}

	/**
	 * Replies are matched to listeners in FIFO order. The listener is queued before the request
	 * is sent, so a quick reply finds it.
	 */
	public void askResourceInfo(byte resourceType, ResourceInfoListener resourceInfoListener) throws IOException {
		byte[] body = new byte[1];
		body[0] = resourceType;
		// Caps pending requests at 100. The size is read outside the lock, and a rejected request
		// is only logged, so its listener is never called.
		if (listeners.size() > 100) {
			Logger.error("ResourceInfoListeners list grows drammatically");
			return;
		} else if (resourceInfoListener == null) {
			Logger.error("ResourceInfoListener is null");
			return;
		}
		synchronized (listeners) {
			listeners.add(resourceInfoListener);
		}
		proxy.sendPacket(Channel.CHANNEL_RESOURCE_MANAGER, body, body.length);
	}

	@Override
	public void handleRecord(int type, byte[] headers, byte[] body) throws IOException {
		int tmpFlags;
		int length = body.length;
		if (length != 8) {// the body is a pair of ints: usage and limit
			Logger.error("Resource Info handling error: wrong size " + length);
			return;
		}

		synchronized (listeners) {
			if (listeners.isEmpty()) {
				Logger.error("resource info listener not found");
				return;
			}
			ResourceInfo resourceInfo = new ResourceInfo();
			int shift;

			// Usage is in bytes 0-3 and limit in bytes 4-7; little-endian bytes 0x10 0 0 0 give
			// usage 16, while big-endian shifts the first byte by 24 instead.
			for (int i = 0; i < 4; i++) {
				shift = isLittleEndian ? (8 * i) : (8 * (3 - i));
				tmpFlags = body[i] & 0xFF;
				resourceInfo.usage = resourceInfo.usage | (tmpFlags << shift);
				tmpFlags = body[i + 4] & 0xFF;
				resourceInfo.limit = resourceInfo.limit | (tmpFlags << shift);
			}
			try {
				listeners.remove().process(resourceInfo);
			} catch (NoSuchElementException nsee) {
				Logger.error("ResourceManager: no listener");
			}
		}
	}

	@Override
	public void handleClose(int channel) {
	}

	@Override
	public void handleOpen(int channel, long hash) {
	}

	@Override
	public void close() throws IOException {
		// Pending listeners are dropped without being called.
		listeners.clear();
	}
}
