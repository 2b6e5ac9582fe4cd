package com.oracle.vmagent.proxy;

import java.io.IOException;

/**
 * Every callback receives the channel number, so one implementation can be registered for several
 * channels.
 */
public interface RecordHandler {

    /**
     * Delivers a received record.
     */
    void handleRecord(int channel, byte[] data, byte[] additionalData) throws IOException;

    void handleOpen(int channel, long len) throws IOException;

    void handleClose(int channel) throws IOException;

    void close() throws IOException;
}
