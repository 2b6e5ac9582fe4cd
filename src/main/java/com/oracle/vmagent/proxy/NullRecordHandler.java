/*
 * A RecordHandler whose callbacks all do nothing, so records, opens and closes for its channel are
 * simply dropped.
 */
package com.oracle.vmagent.proxy;

import java.io.IOException;

public class NullRecordHandler implements RecordHandler {
    @Override
    public void handleRecord(int type, byte[] header, byte[] record) {
    }

    @Override
    public void handleOpen(int cid, long param) {
    }

    @Override
    public void handleClose(int channel) {
    }

    @Override
    public void close() throws IOException {
    }
}
