// Stand-in for the device's i3 test runner, for running the proxy's I3TestManager without a device.
package standin.device;

import com.oracle.host.serializer.SerializeManager;
import com.oracle.midp.proxy.I3TestCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.vmagent.proxy.Channel;
import com.oracle.vmagent.util.Configs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Runs I3TestCommand: each argument names a test, a Runnable class on the device's class path
 * (e.g. {@link SerializerTest}). The device answers "in progress", runs the tests in order writing
 * "I3 test &lt;name&gt;: passed" or "failed: &lt;error&gt;" on channel 1, then OK; a name that is not a test
 * is an invalid argument. Cancel stops the run after the current test.
 */
final class I3TestHandler implements CommandHandler<I3TestCommand> {
    private volatile boolean cancelled;
    private volatile boolean running;

    @Override
    public void handle(I3TestCommand request, CommandChannel channel) throws Exception {
        if (request.action == I3TestCommand.ACTION_STOP) {
            cancelled = running;
            channel.send(new I3TestCommand(request, running ? ProxyCommand.STATUS_OK : ProxyCommand.STATUS_INVALID_ARGUMENT));
            return;
        }
        Runnable[] tests = new Runnable[request.args.length];
        try {
            for (int i = 0; i < tests.length; i++) {
                tests[i] = (Runnable) Class.forName(request.args[i]).getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            channel.send(new I3TestCommand(request, ProxyCommand.STATUS_INVALID_ARGUMENT));
            return;
        }
        running = true;
        cancelled = false;
        channel.send(new I3TestCommand(request, ProxyCommand.STATUS_INPROGRESS));
        for (int i = 0; i < tests.length && !cancelled; i++) {
            String result;
            try {
                tests[i].run();
                result = "passed";
            } catch (RuntimeException | AssertionError e) {
                result = "failed: " + e;
            }
            channel.device().send(Channel.CHANNEL_TTY, ("I3 test " + request.args[i] + ": " + result + "\n").getBytes(StandardCharsets.UTF_8));
        }
        running = false;
        channel.send(new I3TestCommand(request, ProxyCommand.STATUS_OK));
    }

    /**
     * The device's own i3 test: its serializer config loads and a command comes back from it whole.
     */
    public static class SerializerTest implements Runnable {
        @Override
        public void run() {
            try (InputStream config = Configs.getConfigStream("", "serializer_config_" + Long.toHexString(StandInDevice.SERIALIZER_HASH) + ".xml")) {
                SerializeManager serializer = new SerializeManager(config);
                I3TestCommand sent = new I3TestCommand(I3TestCommand.ACTION_RUN, new String[]{"a", "b"});
                I3TestCommand back = (I3TestCommand) serializer.deserialize(serializer.serialize(sent));
                if (back.uid != sent.uid || !Arrays.equals(back.args, sent.args)) {
                    throw new AssertionError("round trip changed " + sent + " into " + back);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
