// Stand-in for the device's debug agent (-debug): bridges channel 4 to a JVM that runs Sample
// under a real JDWP agent.
package standin.device;

import com.oracle.vmagent.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Starts the JVM with a listening JDWP agent. In each session it connects to the agent, does the
 * JDWP handshake and OPENs channel 4; the agent's bytes go out on channel 4 as they come, and each
 * channel-4 packet from the proxy (one whole JDWP packet) goes to the agent as it is. When the agent
 * closes the connection (the debugger left), channel 4 is CLOSEd and the bridge connects again;
 * once the JVM has exited it stays closed.
 */
class DebugBridge {
    private static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);

    private final StandInDevice device;
    private final Process vm;
    private final int vmPort;
    private volatile DeviceSession session;
    private volatile Socket agent;

    DebugBridge(StandInDevice device) throws IOException {
        this.device = device;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            vmPort = s.getLocalPort();
        }
        vm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + vmPort,
                "-cp", System.getProperty("java.class.path"), Sample.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(vm::destroy));
        device.listen(4, (channel, data) -> {
            Socket s = agent;
            try {
                if (s == null) {
                    throw new IOException("not connected");
                }
                s.getOutputStream().write(data);
            } catch (IOException e) {
                Logger.info("Debug bridge: dropped %d bytes for the agent: %s", data.length, e);
            }
        });
    }

    /**
     * Bridges channel 4 of a new session, on its own thread, until the session ends.
     */
    void start(DeviceSession session) {
        this.session = session;
        close(agent);
        Thread thread = new Thread(() -> {
            Socket s = null;
            try {
                while ((s = connect(session)) != null) {
                    session.open(4, device.hash);
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        session.record(4, 0, null, Arrays.copyOf(buffer, n));
                    }
                    close(s);
                    session.close(4);
                    Logger.info("Debug bridge: the agent closed the connection");
                }
            } catch (IOException e) {
                Logger.info("Debug bridge stopped: " + e);
                close(s);
            }
        }, "Debug bridge");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Connects to the agent, retrying while it is not listening (yet), and does the handshake.
     * Null when the JVM has exited or a newer session took over.
     */
    private Socket connect(DeviceSession session) throws IOException {
        while (vm.isAlive() && this.session == session) {
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), vmPort);
                s.getOutputStream().write(HANDSHAKE);
                byte[] echo = new byte[HANDSHAKE.length];
                new DataInputStream(s.getInputStream()).readFully(echo);
                if (!Arrays.equals(echo, HANDSHAKE)) {
                    throw new IOException("Bad JDWP handshake");
                }
                agent = s;
                Logger.info("Debug bridge: connected to the JDWP agent on port " + vmPort);
                return s;
            } catch (java.net.ConnectException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
        Logger.info("Debug bridge: the VM exited or the session ended");
        return null;
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
