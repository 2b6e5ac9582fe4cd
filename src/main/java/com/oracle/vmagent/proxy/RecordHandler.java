/*
 * Per-channel receiver for records (header plus data), channel open with a hash, channel close and
 * final close.
 */
package com.oracle.vmagent.proxy;

import java.io.IOException;

public interface RecordHandler {

    /**
     * Delivers a received record.
     */
    void handleRecord(int channel, byte[] header, byte[] data) throws IOException;

    void handleOpen(int channel, long hash) throws IOException;

    void handleClose(int channel) throws IOException;

    void close() throws IOException;
}
