/*
 * Opens a TCP connection to a device, directly or through a proxy supplied by
 * NetworkProxyProvider, and retries until it connects or the inherited stop flag is set. It then
 * reads the device's handshake packet to record the runtime version and security flags, and
 * switches the socket to server-side TLS when the device requires a secure connection. Last, it
 * wraps the final socket's streams in a buffered packet transport. connectTransport calls
 * openSocket and then createTransport, which calls doHandshake unless the global options skip the
 * handshake. The socket field is guarded by socketConnectMutex, so disconnectTransport can close
 * it and wake a connect wait that is in progress.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.proxy.transport.BufferedAgentTransport;
import com.oracle.vmagent.proxy.transport.PacketStreamAgentTransport;
import com.oracle.vmagent.util.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

public class SocketConnector extends ProxyConnector {
    /**
     * Delay passed to sleep between failed attempts in connectTransport.
     */
    static final int RECONNECT_PERIOD = 1000;
    /**
     * Bit tested in the device security flags read from the handshake; when it is set on a plain
     * socket, doHandshake upgrades the socket to TLS.
     */
    static final int DEVICE_FLAG_SECURE_CONNECTION_REQUIRED = 1;

    protected Socket socket = null;
    final String target;
    final int port;
    private String deviceId;
    private byte[] handshake;
    private NetworkProxyProvider networkProxyProvider;
    /**
     * Held while a socket is created and connected; the connect thread and disconnectTransport
     * both notify on it so a waiting openSocket rechecks its exit condition.
     */
    private transient Object socketConnectMutex = new Object();

    /**
     * Asked on each connect attempt; a null result means a direct connection.
     */
    public interface NetworkProxyProvider {
        java.net.Proxy getNetworkProxy();
    }

    public SocketConnector(String target, int port) {
        this.target = target;
        this.port = port;
    }

    /**
     * Wraps a socket that is already connected, taking target and port from its remote end, so
     * connectTransport breaks out of its loop at once while that socket stays open.
     */
    SocketConnector(Socket socket, AgentTransport transport) throws IOException {
        this.socket = socket;
        target = socket.getInetAddress().getHostAddress();
        port = socket.getPort();
        this.transport = transport;
    }

    public void setNetworkProxyProvider(NetworkProxyProvider proxyProvider) {
        this.networkProxyProvider = proxyProvider;
    }

    @Override
    public String getConnectionName() {
        return target + ":" + port;
    }

    public String getAddress() {
        return target;
    }

    public int getPort() {
        return port;
    }

    /**
     * The connect runs on a daemon thread while this thread waits on the mutex, and wait releases
     * the mutex; that lets disconnectTransport close a hanging connect and wake this thread. The
     * method returns true when connected or when stopping, and false when the socket was closed
     * without an exception.
     */
    private boolean openSocket() throws IOException {
        synchronized (socketConnectMutex) {
            if (!stopTryingToConnect) {
                java.net.Proxy proxy = (networkProxyProvider == null) ? null : networkProxyProvider.getNetworkProxy();
                if (proxy == null) {
                    socket = new Socket();
                } else {
                    socket = new Socket(proxy);
                }
                // A one-element array lets the anonymous Runnable hand its exception back, because
                // a captured local must be effectively final.
                IOException connectException[] = new IOException[]{null};
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null target connects to InetAddress.getByName(null), the loopback
                            // address.
                            socket.connect(target != null ? new InetSocketAddress(target, port) : new InetSocketAddress(InetAddress.getByName(null), port));
                        } catch (IOException x) {
                            connectException[0] = x;
                        } finally {
                            // Notifying in finally wakes the waiter on success and on failure; the
                            // thread can take the mutex only while the waiter is inside wait.
                            synchronized (socketConnectMutex) {
                                socketConnectMutex.notifyAll();
                            }
                        }
                    }
                }, "SocketConnector Async Socket Connect Thread");
                thread.setDaemon(true);
                thread.start();
                // The loop repeats the wait after spurious wakeups and ignored interrupts, and
                // ends on connect, on close (for example by disconnectTransport) or on a connect
                // error.
                while (!socket.isConnected() && !socket.isClosed() && (connectException[0] == null)) {
                    try {
                        socketConnectMutex.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (connectException[0] != null) {
                    throw connectException[0];
                }
                // A socket closed while not stopping yields false, so connectTransport sleeps and
                // retries.
                return socket.isConnected() || stopTryingToConnect;
            } else {
                // Returning true when stopping skips the retry sleep, and the loop then ends on
                // the stop flag.
                return true;
            }
        }
    }


    public AgentTransport connectTransport() throws IOException {
        String connection = getConnectionName();
        // Failed attempts and thrown IOExceptions both lead to a RECONNECT_PERIOD sleep before the
        // next attempt; the loop ends on a stop request or on the break once a socket is
        // connected.
        while (!stopTryingToConnect) {
            boolean failed = true;
            try {
                if (socket != null && !socket.isClosed() && socket.isConnected()) {
                    break;
                }
                Logger.info("Trying to open socket connection with device: " + connection);
                failed = !openSocket();
            } catch (IOException x) {
                Logger.debug("Failed to open socket: " + x);
            }
            if (failed) {
                sleep(RECONNECT_PERIOD);
            }
        }
        // A stop request that arrives after the socket has connected still ends in
        // InterruptedIOException instead of a transport.
        if (stopTryingToConnect) {
            throw new InterruptedIOException();
        }
        Logger.info("Connected to the raw socket: " + socket);
        transport = createTransport();
        return transport;
    }

    /**
     * The first byte selects the form. '1' is a one-byte legacy handshake and is rejected on a TLS
     * socket. '2' is followed by a size byte of at least 8 and size payload bytes: major, minor, a
     * 16-bit little-endian third part and 32-bit little-endian flags. '0' means the device is
     * busy. The loop makes a second pass only after a TLS upgrade, to read the handshake again
     * over the encrypted stream.
     */
    private InputStream doHandshake() throws IOException {
        InputStream socketInputStream = null;
        SecureClass:
        {
            for (int i = 0; i < 2; ++i) {
                socketInputStream = socket.getInputStream();
                Logger.info("Reading the handshake packet...");
                int c = socketInputStream.read();
                if (c == (int) '1') {
                    handshake = new byte[]{(byte) c};
                    if (socket instanceof SSLSocket) {
                        throw new IOException("Handshake failure: received an unexpected magic character: '" + (char) c + "'");
                    } else {
                        // The legacy form carries no version, so 8.1.0 is recorded.
                        runtimeVersion[0] = 8;
                        runtimeVersion[1] = 1;
                        runtimeVersion[2] = 0;
                        break SecureClass;
                    }
                } else {
                    if (c == (int) '2') {
                        int size = socketInputStream.read();
                        // The version and flag fields read below need eight payload bytes; for
                        // example, size 8 gives a 10-byte handshake array.
                        if (size < 8) {
                            throw new IOException("Handshake failure: received a handshake packet with unexpected size: " + size);
                        }
                        handshake = new byte[size + 2];
                        handshake[0] = (byte) c;
                        handshake[1] = (byte) size;
                        for (int j = 2; j < size + 2; j++) {
                            handshake[j] = (byte) socketInputStream.read();
                        }
                        //we skip the first two bytes containing the message header and packet size
                        runtimeVersion[0] = handshake[2];
                        runtimeVersion[1] = handshake[3];
                        // Little-endian: bytes 0x34 and 0x12 give 0x1234, which is 4660.
                        runtimeVersion[2] = (handshake[4] & 0xFF) | ((handshake[5] & 0xFF) << 8);
                        deviceSecurityFlags = (handshake[6] & 0xFF)
                                | ((handshake[7] & 0xFF) << 8)
                                | ((handshake[8] & 0xFF) << 16)
                                | ((handshake[9] & 0xFF) << 24);
                        // Devices older than 8.2 must use the '1' form; for example, 8.1 sent as
                        // '2' is rejected and 9.0 is accepted.
                        if (runtimeVersion[0] < 8 || (runtimeVersion[0] == 8 && runtimeVersion[1] < 2)) {
                            throw new IOException("Handshake failure: received a handshake packet with unexpected version: " + runtimeVersion[0] + "." + runtimeVersion[1]);
                        }
                        Logger.info("Handshake packet from a post-8.2 device has been received.");
                        if (socket instanceof SSLSocket) {
                            // already secured
                        } else if ((deviceSecurityFlags & DEVICE_FLAG_SECURE_CONNECTION_REQUIRED) != 0) {
                            // autoClose is true, so closing the TLS socket closes the plain one;
                            // the handshake field ends up holding the bytes from the last pass.
                            socket = doReverseTLSHandshake(socket, true);
                            continue;
                        }
                        break SecureClass;
                    }
                    if (c == (int) '0') {
                        int s;
                        StringBuilder lockedBy = new StringBuilder(50);
                        // Reads the holder's name up to a NUL byte or the end of the stream.
                        while ((s = socketInputStream.read()) != '\0' && s != -1) {
                            lockedBy.append((char) s);
                        }
                        Logger.info("The target device '" + getConnectionName() + "' is busy, already connected to '" + lockedBy.toString() + "'");
                        throw new DeviceBusyException(lockedBy.toString());
                    } else {
                        throw new IOException("Handshake failure: received an unexpected magic character: '" + (char) c + "'");
                    }
                }
            }
        }
        return socketInputStream;
    }

    /**
     * Both choose methods return the fixed alias whatever the key types or issuers, so TLS always
     * presents the configured keypair; alias lists, certificate chains and private keys come from
     * base.
     */
    private static X509KeyManager createSingleAliasKeyManager(final X509KeyManager base, final String alias) {
        return new X509KeyManager() {
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return alias;
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return alias;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return base.getServerAliases(keyType, issuers);
            }

            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return base.getClientAliases(keyType, issuers);
            }

            public X509Certificate[] getCertificateChain(String s) {
                return base.getCertificateChain(s);
            }

            public PrivateKey getPrivateKey(String s) {
                return base.getPrivateKey(s);
            }
        };
    }

    /**
     * The proxy opened the TCP connection but acts as the TLS server on it. All four keystore
     * options must be set. On any failure the plain socket is closed and an IOException is thrown,
     * and checked security exceptions keep only their message.
     */
    private static Socket doReverseTLSHandshake(Socket plainSocket, boolean autoClose) throws IOException {
        try {
            if (ProxyStarter.getGlobalOptions().keystoreFile == null
                    || ProxyStarter.getGlobalOptions().keystorePassword == null
                    || ProxyStarter.getGlobalOptions().keypairAlias == null
                    || ProxyStarter.getGlobalOptions().keypairPassword == null) {
                throw new IOException("The keysore parameters for TLS connection were not configured.");
            }
            Logger.info("Opening a secure reverse-SSL socket:" + plainSocket.getInetAddress().getHostAddress());
            FileInputStream fis;
            fis = new FileInputStream(ProxyStarter.getGlobalOptions().keystoreFile);
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(fis, ProxyStarter.getGlobalOptions().keystorePassword.toCharArray());
            KeyManagerFactory kmf
                    = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, ProxyStarter.getGlobalOptions().keypairPassword.toCharArray());
            String alias = ProxyStarter.getGlobalOptions().keypairAlias;
            // The factory's first key manager is cast to X509KeyManager and limited to the
            // configured alias.
            X509KeyManager keyManager = createSingleAliasKeyManager((X509KeyManager) kmf.getKeyManagers()[0], alias);
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(new KeyManager[]{keyManager}, null, new SecureRandom());
            // autoClose decides whether closing the TLS socket also closes the plain socket
            // beneath it.
            SSLSocket sslSocket = (SSLSocket) sc.getSocketFactory()
                    .createSocket(plainSocket,
                            plainSocket.getRemoteSocketAddress().toString(),
                            plainSocket.getPort(),
                            autoClose);
            String protocols[] = {"TLSv1.2", "TLSv1.1"};
            SSLParameters sslParameters = new SSLParameters(null, protocols);
            sslParameters.setNeedClientAuth(false);
            sslParameters.setWantClientAuth(false);
            sslSocket.setSSLParameters(sslParameters);
            // Server mode reverses the roles: the device that accepted the TCP connection acts as
            // the TLS client.
            sslSocket.setUseClientMode(false);
            Logger.info("Starting a reverse-SSL handshake...");
            sslSocket.startHandshake();
            Logger.info("TLS handshake is done over the socket: " + sslSocket);
            return sslSocket;
        } catch (IOException ex) {
            plainSocket.close();
            throw ex;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | KeyManagementException |
                 UnrecoverableKeyException ex) {
            plainSocket.close();
            throw new IOException(ex.getMessage());
        }
    }


    /**
     * Called by connectTransport() once the socket is connected.
     */

    protected AgentTransport createTransport() throws IOException {
        // Output is taken from socket only after doHandshake, so after an upgrade both streams
        // belong to the TLS socket. With skipHandshake set, handshake stays null and the runtime
        // version is not read.
        InputStream socketIn = ProxyStarter.getGlobalOptions().skipHandshake ? socket.getInputStream() : doHandshake();
        InputStream in = new BufferedInputStream(socketIn);
        OutputStream os = socket.getOutputStream();
        // The recorder wrapper also gets the raw handshake bytes.
        if (ProxyStarter.getGlobalOptions().flightRecorderOn) {
            in = new FlightRecorderInputStreamWrapper(in, ProxyStarter.getGlobalOptions(), handshake);
        }
        return new BufferedAgentTransport(new PacketStreamAgentTransport(in, os));
    }

    @Override
    protected void disconnectTransport() throws IOException {
        synchronized (socketConnectMutex) {
            if (socket != null) {
                socket.close();
                socketConnectMutex.notifyAll();
            }
        }
    }

    public int getTransportType() {
        return ProxyConnector.SOCKET_TRANSPORT;
    }

    /**
     * True only after setDeviceId has been given a non-null id.
     */
    public boolean deviceKnown() {
        return deviceId != null;
    }

    public String deviceId() {
        return deviceId;
    }

    void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Connectors that both lack a socket compare by target and port; otherwise their sockets are
     * compared with Objects.equals, so a connector with a socket never equals one without.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SocketConnector)) {
            return false;
        }
        SocketConnector c = (SocketConnector) o;
        if ((socket == null) && (c.socket == null)) {
            return target.equals(c.target) && port == c.port;
        }
        return Objects.equals(this.socket, c.socket);
    }

    /**
     * Follows equals: the socket's hash when one is present, otherwise the target's hash XOR the
     * port.
     */
    public int hashCode() {
        if (socket != null) {
            return socket.hashCode();
        } else {
            return target.hashCode() ^ port;
        }
    }
}
