/*
 * Routes records arriving from the transport to a RecordHandler per channel and tracks whether
 * each channel is open. System records either open a channel with a session id and a 64-bit hash
 * or close it. A handler learns of an open when the open record arrives or, if the channel is
 * already open, when the handler is registered. A channel with no handler gets one from the
 * factory on its first record. Every entry point refuses channel 0, and close walks channels 1 up
 * to MAX_CHANNEL - 1.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.util.Arrays;

public class Dispatcher {

    /**
     * Used when an open record carries a hash that is not exactly 8 bytes long.
     */
    private static final long CHANNEL_DEFAULT_HASH = 0L;
    /**
     * Marks a channel as not open; hashes starts filled with it.
     */
    private static final long CHANNEL_UNKNOWN_HASH = -1L;

    private static final int CHANNEL_OPEN_HEADER = 1;
    private static final int CHANNEL_CLOSE_HEADER = 2;

    /**
     * Parallel arrays indexed by channel id.
     */
    private final RecordHandler[] handlers = new RecordHandler[Channel.MAX_CHANNEL];
    private final long[] hashes = new long[Channel.MAX_CHANNEL];
    private final int[] sessionIds = new int[Channel.MAX_CHANNEL];

    /**
     * Handler factory called to create default/intermediate channel handler (filter).
     * 
     */
    public interface DefaultHandlerFactory {
        public RecordHandler create(int channel);
    }

    private DefaultHandlerFactory defaultHandlerFactory;

    Dispatcher(DefaultHandlerFactory handlerFactory) {
        defaultHandlerFactory = handlerFactory;
        resetChannelHashes();
    }

    private void resetChannelHashes() {
        Arrays.fill(hashes, CHANNEL_UNKNOWN_HASH);
    }

    void close() {
        for (int i = 1; i < Channel.MAX_CHANNEL; i++) { /* skip channel 0 */
            handleChannelClose(i);
            closeRecordHandler(i);
        }
    }

    private boolean checkChannel(int i) {
        // Accepts 1 to MAX_CHANNEL - 1.
        if ((i <= 0) || (i >= Channel.MAX_CHANNEL)) {
            Logger.error("Wrong channel ID: " + i);
            return false;
        }
        return true;
    }

    private void closeRecordHandler(int channel) {
        RecordHandler handler = handlers[channel];

        if (handler != null) {
            try {
                handler.close();
            } catch (IOException e) {
                Logger.error("Failed to close channel %d handler: " + e, channel);
            }
        }
    }

    void setRecordHandler(int channel, RecordHandler handler) {
        if (!checkChannel(channel)) {
            return;
        }
        // The old handler is closed before it is replaced, and the new one gets handleOpen at once
        // if the channel is already open.
        closeRecordHandler(channel);
        handlers[channel] = handler;

        notifyChannelOpen(channel, hashes[channel]);
    }

    private void notifyChannelOpen(int channel, long hash) {
        // Open events go out only for open channels, and only to an installed handler.
        if (hash != CHANNEL_UNKNOWN_HASH) {
            RecordHandler handler = handlers[channel];

            if (handler != null) {
                try {
                    handler.handleOpen(channel, hash);
                } catch (IOException e) {
                    Logger.error("Failed to handle channel %d open: " + e, channel);
                }
            }
        }
    }

    private void handleChannelOpen(int channel, int sessionId, long hash) {
        long oldHash = hashes[channel];

        // A changed hash is only logged; the new hash and session id replace the old ones.
        if ((oldHash != CHANNEL_UNKNOWN_HASH) && (oldHash != hash)) {
            Logger.debug("Channel %d hash is changed: 0x%x -> 0x%x", channel, oldHash, hash);
        }
        Logger.debug("Open channel %d with hash 0x%x", channel, hash);
        hashes[channel] = hash;
        sessionIds[channel] = sessionId;
        notifyChannelOpen(channel, hash);
    }

    private void handleChannelClose(int channel) {
        RecordHandler handler = handlers[channel];

        // The handler hears about the close only if the channel was open. The state is reset
        // either way, so a later setRecordHandler does not replay an open.
        if ((handler != null) && (hashes[channel] != CHANNEL_UNKNOWN_HASH)) {
            try {
                Logger.debug("Close channel %d", channel);
                handler.handleClose(channel);
            } catch (IOException e) {
                Logger.error("Failed to handle channel %d close: " + e, channel);
            }
        }
        hashes[channel] = CHANNEL_UNKNOWN_HASH;
        sessionIds[channel] = 0;

    }

    private long parseChannelHash(int channel, byte[] buf) {
        long result = CHANNEL_DEFAULT_HASH;
        // A hash of the wrong size is logged, and the channel still opens with hash 0.
        if ((buf == null) || (buf.length != 8)) {
            Logger.error("Invalid channel %d hash: buffer=%s, length=%d", channel, buf,
                         buf == null ? -1 : buf.length);
        } else {
            result = AgentTransport.getDWord(buf, 0);
        }
        return result;
    }

    void handleSystemRecord(int channel, byte[] header, byte[] data) {
        if (!checkChannel(channel)) {
            return;
        }
        // The header is a 4-byte word. Its low byte selects open (1) or close (2), and the bits
        // from 16 up give the session id; e.g. 0x00070001 opens with session 7. Anything else
        // falls through to the error log.
        if ((header != null) && (header.length == 4)) {
            int w = AgentTransport.getWord(header, 0);

            switch (w & 0xff) {
                case CHANNEL_OPEN_HEADER:
                    handleChannelOpen(channel, w >>> 16, parseChannelHash(channel, data));
                    return;
                case CHANNEL_CLOSE_HEADER:
                    handleChannelClose(channel);
                    return;
                default:
                    break;
            }
        }
        Logger.error("Unknow channel %d system record: header=%s, buffer=%s", channel, data, header);
    }

    private RecordHandler createDefaultRecordHandler(int ch) {
        return defaultHandlerFactory != null ? defaultHandlerFactory.create(ch) : null;
    }

    void handleRecord(int channel, byte[] header, byte[] data) {
        if (!checkChannel(channel)) {
            return;
        }

        RecordHandler handler = handlers[channel];

        // The handler is created lazily on the first record. With no factory, or a null result, a
        // NullRecordHandler is stored, so the factory is not asked again for this channel and this
        // error is logged only once.
        if (handler == null) {
            handler = createDefaultRecordHandler(channel);
            if (handler == null) {
                Logger.error("No record handler for channel " + channel);
                handlers[channel] = new NullRecordHandler();
                return;
            }
            handlers[channel] = handler;
        }

        try {
            handler.handleRecord(channel, header, data);
        } catch (IOException e) {
            // A handler failure is logged and does not stop later dispatching.
            Logger.info("Failed to handle channel %d record: " + e, channel);
        }
    }

    /**
     * Returns current session Id associated with allocated channel.
     * 
     * @param channel
     *            channel ID.
     * @return selected channel session id
     * @throws IOException
     */
    public int getSessionId(int channel) throws IOException {
        if (!checkChannel(channel)) {
            throw new IOException("Wrong channel id " + channel);
        }
        // 0 while the channel is not open, since a close resets it.
        return sessionIds[channel];
    }

}
