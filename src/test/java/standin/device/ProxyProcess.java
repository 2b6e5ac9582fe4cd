package standin.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A process started as a user would start it: {@code java -jar target/proxy.jar ...} or the
 * stand-in device from {@code target/classes:target/lib/*}. Its output (stdout and stderr) is
 * collected; {@link #waitFor} reads it in order, each match moving past the previous one.
 */
public class ProxyProcess implements AutoCloseable {
    /** The build folder (Maven sets proxy.dir). */
    static final String DIR = System.getProperty("proxy.dir", "target");
    /**
     * The java of the JVM that runs the tests.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private final Process process;
    private final StringBuilder output = new StringBuilder();
    private int cursor;

    /** The proxy, with its CLI on a free port (a later -cliport wins). */
    public static ProxyProcess proxy(String... args) throws IOException {
        // The default -cliport comes before the caller's arguments, so a later -cliport replaces
        // it.
        return start(Arrays.asList(JAVA, "-jar", DIR + "/proxy.jar", "-cliport", String.valueOf(freePort())), args);
    }

    /** The stand-in device, with its state in a fresh folder (a later -root wins). */
    public static ProxyProcess device(String... args) throws IOException {
        // The fresh temporary root comes before the caller's arguments, so a later -root replaces
        // it.
        return start(Arrays.asList(JAVA, "-cp", DIR + "/classes" + File.pathSeparator + DIR + "/lib/*",
                "standin.device.StandInDevice", "-root", Files.createTempDirectory("device").toString()), args);
    }

    static ProxyProcess start(List<String> head, String... args) throws IOException {
        List<String> command = new ArrayList<>(head);
        command.addAll(Arrays.asList(args));
        // stderr is merged, so one reader gets both streams in the order they were written.
        return new ProxyProcess(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    private ProxyProcess(Process process) {
        this.process = process;
        // The reader drains the pipe so the process cannot block on a full buffer, and wakes every
        // waitFor.
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (output) {
                        output.append(line).append('\n');
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a process that never ends its output does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free loopback port, which is released on return for the
        // caller to use.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Waits for the text after the last match; true when it came within the time. */
    public boolean waitFor(String text, int seconds) throws InterruptedException {
        // The multiplication is done in long so that large second counts cannot overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (output) {
            // wait releases the lock so the reader can append, and each wakeup searches again with
            // the time left.
            for (long now; (now = System.currentTimeMillis()) < end; output.wait(end - now)) {
                int at = output.indexOf(text, cursor);
                if (at >= 0) {
                    // Only the next waitFor is affected; output() still returns everything.
                    cursor = at + text.length();
                    return true;
                }
            }
            return false;
        }
    }

    public String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Writes a line to the process's standard input. */
    public void send(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Waits for the process to end; its exit code, or null while it runs. */
    public Integer exit(int seconds) throws InterruptedException {
        // null means the process still runs after the given time.
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : null;
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor makes sure the process has ended before the next test starts its own.
        process.destroy();
        process.waitFor();
    }
}
