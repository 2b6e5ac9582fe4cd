/*
 * Listens on a local TCP port for device connections and runs one proxy per accepted socket.
 * connect creates a ProxyImpl, blocks in accept, then hands the socket to a new thread. That
 * thread wraps it in a SocketConnector, performs the handshake through its connectTransport,
 * attaches the transport and calls run. The accept loop repeats only while reconnectOnDrop is set
 * and shutdown has not been called. shutdown sets the stop flag and closes the server socket, so a
 * blocked accept throws.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wait for socket connections from the device.
 */
public class ServerSocketConnector extends ProxyConnector {
    protected ServerSocket serverSocket;
    protected int port;

    /**
     * Leaves serverSocket null and port 0, which shutdown tolerates.
     */
    protected ServerSocketConnector(){
        super();
    }

    public ServerSocketConnector(int port) throws IOException {
        super();
        this.port = port;
        serverSocket = new ServerSocket(port);
    }

    @Override
    public String getConnectionName() {
        // Port 5000 gives "localhost:5000".
        return "localhost:" + port;
    }

    @Override
    public int[] getRuntimeVersion() throws IOException {
        throw new IOException("Not applicable for server socket connector. No runtime version assopciated with it");
    }

    @Override
    protected AgentTransport connectTransport() throws IOException {
        throw new IOException("Not applicable for server socket connector");
    }

    @Override
    protected void disconnectTransport() throws IOException {
        throw new IOException("Not applicable for server socket connector");
    }

    @Override
    public void shutdown() throws IOException {
        stopTryingToConnect = true;
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    @Override
    public void connect(final Options options) {
        // Clears a stop flag left over from an earlier shutdown.
        stopTryingToConnect = false;
        do {
            try {
                // A fresh proxy is made per accept, so PROXY_CREATED fires before any device
                // connects.
                final ProxyImpl proxy = new ProxyImpl(options, this);
                Logger.info("Waiting for device connections on port " + serverSocket.getLocalPort());

                final Socket socket = serverSocket.accept();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Logger.info("Device socket connection accepted. Awaiting for handshake data..." + socket);

                            SocketConnector socketConnector = new SocketConnector(socket, null);
                            proxy.setConnector(socketConnector);
                            proxy.setConnectionName(socketConnector.getConnectionName());

                            AgentTransport transport = socketConnector.connectTransport();
                            proxy.setTransport(transport);

                            proxy.run();
                        } catch (IOException e) {
                            // Handshake or run failures report FAILED. The session's connector
                            // is shut down after either outcome; the listener keeps accepting.
                            ProxyStarter.notifyProxyStatus(proxy, ProxyStatusListener.PROXY_FAILED, null);
                        }
                        // Runs after success or failure, closing the connector the proxy holds,
                        // which is the per-socket one once setConnector has run.
                        proxy.getProxyConnector().shutdownSilent();
                    }
                }).start();

            } catch (IOException e) {
                // After shutdown closes the socket, accept throws; the flag keeps that expected
                // failure out of the error log.
                if (!stopTryingToConnect) {
                    Logger.error("Server socket failure " + e);
                }
            }
        } while (options.reconnectOnDrop && !stopTryingToConnect);
        // Without reconnectOnDrop the loop ends after one accept and the listening socket is
        // closed.
        shutdownSilent();
    }

    @Override
    public int getTransportType() {
        // Socket transport
        return ProxyConnector.SERVER_SOCKET_TRANSPORT;
    }

}
