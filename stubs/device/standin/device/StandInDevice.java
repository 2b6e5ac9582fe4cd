// Stand-in for the device's VM agent, for running the proxy without a device.
package standin.device;

import com.oracle.vmagent.proxy.Channel;
import com.oracle.vmagent.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in device: listens for the proxy (or connects to it), keeps its state under the root
 * folder across sessions, and serves one session at a time.
 * <p>
 * Usage: {@code java -cp target/classes:target/lib/* standin.device.StandInDevice [-port p | -connect host p [-retry]]
 * [-root dir] [-id name] [-tls jks password] [-cldcvm] [-version 8.2 | -v81] [-hash hex] [-keepalive s] [-debug]
 * [-vm none|cpu|memory|cpu,memory] [-serial pty] [-udp [port]] [-- line...]}. Standard input: a text line goes out on channel 1, {@code !ch n text} on channel n,
 * {@code !mute} stops answering keep-alive until the session ends. The lines after {@code --} go out on channel 1
 * at every session start; one naming a handler's command (e.g. {@code !net url}) runs it instead.
 */
public class StandInDevice {

    /**
     * Receives what the proxy sends on one channel.
     */
    public interface ChannelListener {
        void received(int channel, byte[] data) throws IOException;
    }

    /**
     * Hash of the serializer config, src/main/resources/serializer_config_&lt;hex&gt;.xml.
     */
    static final long SERIALIZER_HASH = 0xccdd75f7L;

    int port = 2201;
    String host;
    int connectPort;
    boolean retry;
    File root = new File("device");
    String id = "standin";
    String tlsKeyStore;
    String tlsPassword;
    boolean cldcvm;
    int major = 8;
    int minor = 2;
    long hash = SERIALIZER_HASH;
    int keepalive = 10;
    /** -serial: the pseudo-terminal the device serves instead of a socket. */
    String serial;
    /** -udp: the port detection requests are answered on, 0 for none. */
    int udpPort;
    private final List<String> bootLines = new ArrayList<>();

    /** Channels opened at the start of every session, with the hash each OPEN carries. */
    private final Map<Integer, Long> opens = new LinkedHashMap<>();
    private final Map<Integer, ChannelListener> listeners = new HashMap<>();
    /** Standard input commands "!name args" added by handlers, by name. */
    private final Map<String, LineCommand> lineCommands = new HashMap<>();
    private CommandChannel commands;
    private volatile DeviceSession session;
    private DebugBridge debug;
    /** The simulated VM (-vm), booted with every session. */
    SimulatedVM vm;

    public static void main(String[] args) throws Exception {
        Logger.initConsole(args);
        StandInDevice device = new StandInDevice(args);
        device.readStandardInput();
        device.run();
    }

    StandInDevice(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-port": port = Integer.parseInt(args[++i]); break;
                case "-connect": host = args[++i]; connectPort = Integer.parseInt(args[++i]); break;
                case "-retry": retry = true; break;
                case "-root": root = new File(args[++i]); break;
                case "-id": id = args[++i]; break;
                case "-tls": tlsKeyStore = args[++i]; tlsPassword = args[++i]; break;
                case "-cldcvm": cldcvm = true; break;
                case "-version":
                    String[] v = args[++i].split("\\.");
                    major = Integer.parseInt(v[0]);
                    minor = Integer.parseInt(v[1]);
                    break;
                case "-v81": major = 8; minor = 1; break;
                case "-hash": hash = Long.parseUnsignedLong(args[++i], 16); break;
                case "-keepalive": keepalive = Integer.parseInt(args[++i]); break;
                case "-debug": debug = new DebugBridge(this); break;
                case "-vm": vm = new SimulatedVM(args[++i]); break;
                case "-serial": serial = args[++i]; break;
                case "-udp": udpPort = i + 1 < args.length && args[i + 1].matches("\\d+") ? Integer.parseInt(args[++i]) : UdpResponder.PORT; break;
                case "--": bootLines.addAll(Arrays.asList(args).subList(i + 1, args.length)); i = args.length; break;
                default: throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create " + root);
        }
        open(Channel.CHANNEL_TTY, 0);
        open(Channel.CHANNEL_DEVELOPER_AGENT, hash);
        open(Channel.CHANNEL_NETMON, hash);
        open(Channel.CHANNEL_KEEPALIVE, 0);
        listen(Channel.CHANNEL_KEEPALIVE, (channel, data) -> {
            // AM ALIVE (0x07): answer with the interval in seconds, 0 suspends the proxy's check
            if (data.length > 0 && data[0] == 7 && !session.mute) {
                send(Channel.CHANNEL_KEEPALIVE, new byte[]{(byte) keepalive});
            }
        });
        commands = new CommandChannel(this);
        listen(Channel.CHANNEL_DEVELOPER_AGENT, commands);
        Handlers.register(this, commands);
    }

    public File root() {
        return root;
    }

    public String id() {
        return id;
    }

    /**
     * Makes every session OPEN the channel with the given hash (e.g. 4 with the KDP classes hash).
     */
    public void open(int channel, long hash) {
        opens.put(channel, hash);
    }

    /**
     * A standard input command "!name args...", given the line split at spaces.
     */
    public interface LineCommand {
        void run(String[] words) throws Exception;
    }

    /**
     * Binds the standard input line "!name ..." to a command.
     */
    public void onLine(String name, LineCommand command) {
        lineCommands.put(name, command);
    }

    /**
     * Binds what the proxy sends on a channel to a listener; the last one bound wins.
     */
    public void listen(int channel, ChannelListener listener) {
        listeners.put(channel, listener);
    }

    /**
     * Sends a data record on the channel of the current session.
     */
    public void send(int channel, byte[] data) throws IOException {
        send(channel, null, data);
    }

    /**
     * Sends a data record with a header (whole words, or null) on the channel of the current session.
     */
    public void send(int channel, byte[] header, byte[] data) throws IOException {
        DeviceSession s = session;
        if (s == null) {
            throw new IOException("No proxy connected");
        }
        s.record(channel, 0, header, data);
    }

    /**
     * Ends the current session. In listen mode the device waits for the proxy to come again; in
     * connect mode it connects again only with -retry.
     */
    public void disconnect() throws IOException {
        DeviceSession s = session;
        if (s != null) {
            s.end();
        }
    }

    void run() throws Exception {
        if (udpPort > 0) {
            UdpResponder.start(this, udpPort);
        }
        if (serial != null) {
            new SerialLink(this, serial).run();
            return;
        }
        if (host == null) {
            try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                while (true) {
                    Logger.info("Device " + id + " waiting for the proxy on port " + port);
                    serve(server.accept());
                }
            }
        }
        do {
            try {
                serve(new Socket(host, connectPort));
            } catch (IOException e) {
                Logger.info("Cannot connect to the proxy: " + e);
            }
            if (retry) {
                Thread.sleep(1000);
            }
        } while (retry);
    }

    void serve(Socket socket) {
        try {
            session = new DeviceSession(this, socket);
            Logger.info("Session started: " + socket);
            for (Map.Entry<Integer, Long> e : opens.entrySet()) {
                session.open(e.getKey(), e.getValue());
            }
            if (debug != null) {
                debug.start(session);
            }
            if (vm != null) {
                vm.boot(session);
            }
            commands.start();
            for (String line : bootLines) {
                if (line.startsWith("!") && lineCommands.containsKey(line.split(" ")[0].substring(1))) {
                    try {
                        lineCommands.get(line.split(" ")[0].substring(1)).run(line.split(" "));
                    } catch (Exception e) {
                        Logger.error("Not run: " + line + ": " + e);
                    }
                } else {
                    send(Channel.CHANNEL_TTY, (line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            session.run();
        } catch (IOException e) {
            Logger.info("Session ended: " + e);
        } finally {
            session = null;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void received(int channel, byte[] data) throws IOException {
        ChannelListener listener = listeners.get(channel);
        if (listener == null) {
            Logger.info("Unhandled: %d bytes on channel %d", data.length, channel);
        } else {
            listener.received(channel, data);
        }
    }

    private void readStandardInput() {
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        if (line.equals("!mute")) {
                            session.mute = true;
                        } else if (line.startsWith("!") && lineCommands.containsKey(line.split(" ")[0].substring(1))) {
                            lineCommands.get(line.split(" ")[0].substring(1)).run(line.split(" "));
                        } else if (line.startsWith("!ch ")) {
                            String[] p = line.split(" ", 3);
                            send(Integer.parseInt(p[1]), (p[2] + "\n").getBytes(StandardCharsets.UTF_8));
                        } else {
                            send(Channel.CHANNEL_TTY, (line + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        Logger.error("Not sent: " + line + ": " + e);
                    }
                }
            } catch (IOException e) {
                Logger.error("Standard input: " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }
}
