/*
 * Reads the VM's stream of 32-bit words on run's thread. Each word is decoded by type: channel
 * records go to the dispatcher, while address, model-data and exit-bitmap words go to the model
 * updater, and statistics counters are updated along the way. Two compressions turn one word into
 * several: an exit bitmap marks later word slots as implicit method exits, and a METHOD_ENTER word
 * replays a run of entries from the updater's callBuffer. sendPacket writes packets to the VM from
 * other threads, and a send failure closes the transport and stops the read loop.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.Statistics;

import java.io.EOFException;
import java.io.IOException;

public class VMConnectionManager implements Runnable {

    /**
     * Set by a failing sendPacket; run's loop checks it and stops reading.
     */
    private IOException sendFailure;
    private final Object sendLock = new Object();

    private final Statistics stats;

    private final Dispatcher dispatcher;
    private final AgentTransport transport;
    private final AbstractVMModelUpdater vmmodelUpdater;

    /**
     * Volatile because run sets it while other threads read it through isDataReceived and clear it
     * through resetDataReceivedFlag.
     */
    private volatile boolean dataReceived;

    static final int METHOD_EXIT = 87;
    static final int METHOD_ENTER = 151;

    /**
     * Bit 0 of exitBitmap refers to the 4-byte slot at byte count exitBitmapPosition, and each
     * higher bit to one slot later.
     */
    int exitBitmap;
    long exitBitmapPosition;
    /**
     * callCount is the number of entries left to replay; callIndex is the next callBuffer index,
     * wrapped by the mask.
     */
    int callCount;
    int callIndex;

    public VMConnectionManager(Statistics stats, Dispatcher dispatcher, AgentTransport transport, AbstractVMModelUpdater vmmodelUpdater) {
        this.stats = stats;
        this.transport = transport;
        this.dispatcher = dispatcher;
        this.vmmodelUpdater = vmmodelUpdater;
    }

    /**
     * The lock keeps each header directly before its body when threads send at the same time.
     */
    public void sendPacket(int channel, byte[] body, int len) throws IOException {
        synchronized (sendLock) {
            int sessionId = dispatcher.getSessionId(channel);
            try {
                transport.writeInputPacketHeader(channel, sessionId, len);
                transport.writeBytes(body, len);
            } catch (IOException x) {
                Logger.error("Transport closed on send error: " + x);
                sendFailure = x;
                transport.close();
                throw x;
            }
        }
    }

    /**
     * The index is masked, so with 16 entries index 17 reads slot 1.
     */
    int nextCall() {
        int word = vmmodelUpdater.callBuffer[callIndex++ & VMConnectionProtocol.CALL_BUFFER_INDEX_MASK];
        callCount--;
        return word;
    }

    /**
     * count is the number of words consumed since the last check; for example, position 100 and
     * 108 bytes processed give a shift of 2. A shift above 31 clears the bitmap, because a Java
     * int shift wraps at 32. Moving the position back 4 for a synthesized exit or a replayed entry
     * makes the next call shift one extra place, which consumes a slot without reading bytes.
     */
    private boolean readRecord() throws IOException {
        long numBytesProcessed = stats.numBytesProcessed;
        int word = 0;
        if (exitBitmap != 0) {
            int count = (int) ((numBytesProcessed - exitBitmapPosition) >> 2);
            exitBitmapPosition = numBytesProcessed;
            if (count > 31) {
                exitBitmap = 0;
            } else {
                exitBitmap >>>= count;
            }
            if ((exitBitmap & 1) != 0) {
                exitBitmapPosition -= 4;
                stats.numCompressedMethodExit++;
                word = METHOD_EXIT;
            }
        }
        if (word == 0) {
            if (callCount > 0) {
                exitBitmapPosition -= 4;
                stats.numCompressedMethodEntry++;
                word = nextCall();
            } else {
                word = transport.readWord();
                // Bits 8–11 hold the start index and bits from 12 up the end counter; index 3 with
                // counter 7 gives 4 entries, the first returned at once and 3 left to replay.
                if ((word & 0xFF) == METHOD_ENTER) {
                    callIndex = (word >> VMConnectionProtocol.CALL_BUFFER_INDEX_SHIFT) & VMConnectionProtocol.CALL_BUFFER_INDEX_MASK;
                    callCount = (word >>> VMConnectionProtocol.CALL_BUFFER_COUNTER_SHIFT) - callIndex;
                    word = nextCall();
                }
            }
        }
        int type = VMConnectionProtocol.getType(word);
        // After a critical error only channel records are still handled; every other word goes to
        // skipVMModelData.
        if (vmmodelUpdater.criticalErrorHappened && type != VMConnectionProtocol.HEADER) {
            vmmodelUpdater.skipVMModelData(word);
            return true;
        }
        switch (type) {
            case VMConnectionProtocol.ADDRESS:
                vmmodelUpdater.handleRawAddress(word);
                break;
            case VMConnectionProtocol.HEADER: {
                stats.numChannelRecord++;
                // Bits 16–31 hold the data length, bits 4–7 the header length in words, bit 3 the
                // system flag and bits 8–15 the channel; for example, 0x0005052B is a system
                // record on channel 5 with 8 header bytes and 5 data bytes.
                int dataLen = (word >>> 16);
                int headerLen = ((word & 0xFF) >> 4) << 2;
                boolean system = (word & 0x08) != 0;
                int channel = (word >> 8) & 0xFF;
                byte[] header = null;
                // 0xFFFF means the length is in the next word; a negative value there is rejected.
                if (dataLen == 0xFFFF) {
                    dataLen = transport.readWord();
                    if (dataLen < 0) {
                        throw new IOException("Stream data error: invalid record length " + (dataLen & 0xFFFFFFFFL));
                    }
                }
                if (headerLen > 0) {
                    header = new byte[headerLen];
                    transport.read(header, headerLen);
                }
                byte[] data = new byte[dataLen];
                transport.read(data, dataLen);
                if (!system) {
                    dispatcher.handleRecord(channel, header, data);
                } else {
                    dispatcher.handleSystemRecord(channel, header, data);
                }
                // The record's size is measured as the growth in stats.numBytesProcessed since
                // this call began.
                stats.numChannelBytes += stats.numBytesProcessed - numBytesProcessed;
                return true;
            }
            case VMConnectionProtocol.MODEL_DATA:
                vmmodelUpdater.handleVMModelRecord(word);
                break;
            case VMConnectionProtocol.EXIT_BITMAP:
                // The two low bits are dropped, so bit 0 becomes the word's bit 2 and, with no
                // bytes read since, marks an exit right after this word; the word itself also
                // counts as one exit.
                exitBitmap = word >>> 2;
                exitBitmapPosition = stats.numBytesProcessed;
                vmmodelUpdater.handleVMModelRecord(METHOD_EXIT);
                break;
            // An unknown type is logged and reading continues.
            default:
                Logger.error("Stream data error");
                return true;
        }
        stats.numProfilerRecord++;
        stats.numProfilerBytes += stats.numBytesProcessed - numBytesProcessed;
        return true;
    }

    public void run() {
        try {
            // readRecord only returns true, so the loop ends only on a send failure or a thrown
            // exception.
            while (sendFailure == null && readRecord()) {
                dataReceived = true;
            }
        } catch (EOFException e) {
            Logger.info("EOF");
            stats.dumpCounterStatictics();
        } catch (Throwable t) {
            Logger.error("Failed record processing: " + t);
            Logger.errorStackTrace(t);
        }
        if (sendFailure != null) {
            Logger.error("Records processing stopped on send error: " + sendFailure);
            Logger.errorStackTrace(sendFailure);
        }
    }

    boolean isDataReceived() {
        return dataReceived;
    }

    void resetDataReceivedFlag() {
        dataReceived = false;
    }
}
