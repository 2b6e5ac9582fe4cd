/*
 * Bridges one proxy channel to a local TCP connection set up on the given port by
 * BufferedTCPConnector. Records received for the channel are written to the connection, and bytes
 * read from the connection go to the proxy as packets on that channel.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.BufferedTCPConnector;

import java.io.EOFException;
import java.io.IOException;

public class TCPChannelForwarder extends BufferedTCPConnector implements RecordHandler {
    protected int channel;
    private ProxyInternal proxy;

    public TCPChannelForwarder(ProxyInternal proxy, int port, int channel) throws IOException {
        super(port);
        this.channel = channel;
        this.proxy = proxy;
    }

    /**
     * The record header is ignored; the whole data array is written.
     */
    public void handleRecord(int channel, byte header[], byte data[]) throws IOException {
        write(data, data.length);
    }

    public void handleOpen(int channel, long params) {
    }

    public void handleClose(int channel) {
    }

    public void processInputStream() throws IOException {
        // The terminal and standard output/error channels return here without reading any input.
        if (channel == Channel.CHANNEL_TTY || channel == Channel.CHANNEL_SYSTEM_OUT || channel == Channel.CHANNEL_SYSTEM_ERR) {
            return;
        }

        // Reads at most 1024 bytes per pass and ends only by throwing, EOFException at end of
        // stream.
        while (true) {
            byte inputBuffer[] = new byte[1024];
            int n = read(inputBuffer);
            if (n == -1) {
                throw new EOFException();
            }
            proxy.sendPacket(channel, inputBuffer, n);
        }
    }
}
