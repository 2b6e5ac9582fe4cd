// Stand-in for the device's VM agent, for running the proxy without a device.
package standin.device;

import com.oracle.host.serializer.SerializeManager;
import com.oracle.midp.proxy.InvalidCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.vmagent.proxy.Channel;
import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Configs;
import com.oracle.vmagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's side of the Java channel (ch8): AVAILABLE, then for each proxy command a length
 * message answered with ACK and the serialized command answered with AVAILABLE; the command goes
 * to the handler registered for its class, on a thread of its own.
 */
public class CommandChannel implements StandInDevice.ChannelListener {
    private static final int AVAILABLE = 0;
    private static final int ACK = 2;

    private final StandInDevice device;
    /** Same XML config as the proxy's, found the same way (working directory, then class path); null without one. */
    final SerializeManager serializer;
    private final Map<Class<?>, CommandHandler<?>> handlers = new HashMap<>();
    private int expected = -1;
    private ByteArrayOutputStream incoming;

    CommandChannel(StandInDevice device) throws IOException {
        this.device = device;
        SerializeManager s = null;
        try (InputStream config = Configs.getConfigStream("", "serializer_config_" + Long.toHexString(device.hash) + ".xml")) {
            s = new SerializeManager(config);
        } catch (FileNotFoundException e) {
            // a device with another config still announces its hash; the proxy refuses it
            Logger.info(e.getMessage());
        }
        serializer = s;
    }

    public StandInDevice device() {
        return device;
    }

    public <T extends ProxyCommand> void register(Class<T> type, CommandHandler<? super T> handler) {
        handlers.put(type, handler);
    }

    /**
     * Sends a response or an unsolicited command to the proxy: a ch8 data record, no header.
     */
    public void send(ProxyCommand command) throws Exception {
        device.send(Channel.CHANNEL_DEVELOPER_AGENT, serializer.serialize(command));
    }

    /**
     * Called once the session has opened the channel.
     */
    void start() throws IOException {
        expected = -1;
        control(AVAILABLE);
    }

    private void control(int code) throws IOException {
        device.send(Channel.CHANNEL_DEVELOPER_AGENT, DeviceSession.word(code | Channel.CHANNEL_DEVELOPER_AGENT << 8), new byte[0]);
    }

    @Override
    public void received(int channel, byte[] data) throws IOException {
        if (expected < 0) {
            expected = AgentTransport.getWord(data, 0);
            incoming = new ByteArrayOutputStream(expected);
            control(ACK);
            return;
        }
        incoming.write(data);
        if (incoming.size() >= expected) {
            expected = -1;
            control(AVAILABLE);
            byte[] command = incoming.toByteArray();
            new Thread(() -> dispatch(command)).start();
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(byte[] bytes) {
        ProxyCommand request = null;
        try {
            request = (ProxyCommand) serializer.deserialize(bytes);
            CommandHandler<ProxyCommand> handler = (CommandHandler<ProxyCommand>) handlers.get(request.getClass());
            if (handler == null) {
                throw new UnsupportedOperationException("no handler");
            }
            handler.handle(request, this);
        } catch (Exception e) {
            Logger.error("Unhandled command " + request + ": " + e);
            try {
                if (request != null) {
                    send(new InvalidCommand(request, ProxyCommand.STATUS_INTERNAL_ERROR));
                }
            } catch (Exception x) {
                Logger.error("Cannot answer: " + x);
            }
        }
    }
}
