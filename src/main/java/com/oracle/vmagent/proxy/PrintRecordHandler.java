/*
 * Writes the payload of each record to a print stream that wraps the given stream with autoflush
 * and the requested encoding; type and header are ignored, and open, close and handler close do
 * nothing.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class PrintRecordHandler implements RecordHandler {
    private PrintStream out;

    public PrintRecordHandler(final PrintStream stream, String encoding) {
        try {
            out = new PrintStream(stream, true, encoding);
        } catch (UnsupportedEncodingException e) {
            Logger.error("Failed to set device output data encoding: " + e);
            // With an unsupported encoding, records are written straight to the given stream.
            out = stream;
        }
    }

    @Override
    public void handleRecord(int type, byte[] header, byte[] record) throws IOException {
        // Raw bytes pass through unconverted; the encoding would affect only character output, and
        // autoflush flushes after each record.
        out.write(record, 0, record.length);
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
