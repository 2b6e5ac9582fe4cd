package com.oracle.vmagent.proxy;

import com.oracle.vmagent.util.ThreadFileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Records the flow of input from devices. Use it in the target stream as
 * a replacement for the original InputStream. Writes the flow asynchronously into the file.
 */
public class FlightRecorderInputStreamWrapper extends InputStream {
    private ThreadFileLogger fileWriter;
    private InputStream is;
    private byte[] handshake;

    public FlightRecorderInputStreamWrapper(InputStream is, Options options, byte[] handshake) {
        this.is = is;
        this.handshake = handshake;
        fileWriter = new ThreadFileLogger(options.workDir, options.flightRecorderFileName);
        fileWriter.open(); // start writing thread
        // The handshake bytes are queued first, so the recording starts with them ahead of any
        // data read from the stream. Without a handshake (-cldcvm) a lone format byte 0 stands in
        // their place, so the player never takes the first packet for a handshake.
        fileWriter.notBlockingWrite(handshake != null ? handshake : new byte[1]);
    }

    public int read() throws IOException {
        int n;
        try {
            n = is.read();
        } catch (Exception e) {
            fileWriter.close();
            throw e;
        }
        if (n != -1) {
            // A fresh array per byte, since the write is queued and handled asynchronously.
            byte toWrite[] = new byte[1];
            toWrite[0] = (byte) n;
            fileWriter.notBlockingWrite(toWrite);
        } else {
            fileWriter.close();
        }
        return n;
    }

    public int read(byte[] b) throws IOException {
        int n;
        try {
            n = is.read(b);
        } catch (Exception e) {
            fileWriter.close();
            throw e;
        }
        if (n == -1) {
            fileWriter.close();
            return n;
        }
        // A short read copies only the n filled bytes, so stale tail bytes from an earlier read
        // are never recorded.
        if (n < b.length) {
            fileWriter.notBlockingWrite(Arrays.copyOf(b, n));
        } else {
            fileWriter.notBlockingWrite(b);
        }
        return n;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n;
        try {
            n = is.read(b, off, len);
        } catch (Exception e) {
            fileWriter.close();
            throw e;
        }
        if (n == -1) {
            fileWriter.close();
            return n;
        }
        // Only the slice actually filled is recorded, e.g. off 4 and n 3 records b[4..6].
        fileWriter.notBlockingWrite(Arrays.copyOfRange(b, off, off + n));
        return n;
    }

    /**
     * Skipped bytes bypass the recorder, so the recording lacks them.
     */
    public long skip(long n) throws IOException {
        return is.skip(n);
    }

    public int available() throws IOException {
        return is.available();
    }

    public void close() throws IOException {
        fileWriter.close();
        is.close();
    }

    public void mark(int readlimit) {
        is.mark(readlimit);
    }

    /**
     * A reset replays bytes already recorded, so the recording holds them twice.
     */
    public void reset() throws IOException {
        is.reset();
    }

    public boolean markSupported() {
        return is.markSupported();
    }

}
