/*
 * Replays a recorded device session from a file as if it were a live connection. connectTransport
 * reads the format byte, takes the runtime version from it or from the handshake block that
 * follows, and wraps the rest of the file as the inbound packet stream. disconnectTransport closes
 * the file and stops further connection attempts.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.proxy.transport.PacketStreamAgentTransport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FlightRecorderConnector extends ProxyConnector {

    /**
     * Both streams are opened in connectTransport and closed together in disconnectTransport.
     */
    private FileInputStream fileStream;
    private BufferedInputStream buffStream;
    private String flightRecorderFileName;
    private String flightRecorderDir;

    public FlightRecorderConnector(String flightRecorderDir, String flightRecorderFileName) {
        this.flightRecorderFileName = flightRecorderFileName;
        this.flightRecorderDir = flightRecorderDir;
    }

    @Override
    public String getConnectionName() {
        return "flight_recorder";
    }

    @Override
    protected AgentTransport connectTransport() throws IOException {
        File f = new File(flightRecorderDir, flightRecorderFileName);
        fileStream = new FileInputStream(f);
        
        // The first byte selects the recording format. Format 50 carries a handshake block; format
        // 49 implies a fixed runtime version; anything else, such as the recorder's 0 for a session
        // without a handshake (-cldcvm), leaves the version unchanged.
        int version = fileStream.read();
        switch (version) {
            case 50:
                int handshakeSize = fileStream.read();
                // A block shorter than 8 bytes fails the connection. Otherwise the whole block is
                // read, leaving the stream at the first packet, although only its first four bytes
                // are used.
                if (handshakeSize >= 8) {
                    byte[] header = new byte[handshakeSize];
                    int nread;
                    for (nread = 0; nread < handshakeSize; nread++) {
                        int ch = fileStream.read();
                        header[nread] = (byte)ch;
                    }
                    runtimeVersion[0] = header[0];
                    runtimeVersion[1] = header[1];
                    // Bytes 2 and 3 form a little-endian 16-bit value; e.g. 0x34 then 0x12 give
                    // 0x1234.
                    runtimeVersion[2] = (((header[3]) & 0xff) << 8) | ((header[2]) & 0xff);
                } else {
                    throw new IOException("Handshake failure: received a handshake packet with unexpected size: "+handshakeSize);
                }
                break;
            case 49:
                runtimeVersion[0] = 8;
                runtimeVersion[1] = 1;
                break;
            default:
                break;
        }
        // Buffered with 100 KB; what the proxy sends to a recording goes nowhere.
        buffStream = new BufferedInputStream(fileStream, 100*1024);
        
        return new PacketStreamAgentTransport(buffStream, OutputStream.nullOutputStream());
    }

    @Override
    protected void disconnectTransport() throws IOException {
        // A recording plays once.
        stopTryingToConnect = true;
        if (transport != null) {
            // The buffered stream is closed before the file stream it reads from.
            buffStream.close();
            fileStream.close();
        }
    }

    @Override
    public int getTransportType() {
        return ProxyConnector.FLIGHT_RECORDER_TRANSPORT;
    }
}
