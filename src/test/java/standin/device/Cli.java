package standin.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the proxy's CLI port, as a user with a terminal would be: sends a line, reads the
 * answer up to the command's closing OK or FAIL line.
 */
public class Cli implements AutoCloseable {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;

    public Cli(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(60000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
    }

    /** Sends one command line and returns every line of its answer, the closing one last. */
    public List<String> run(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        String name = line.trim().split("[ \t]+")[0];
        List<String> answer = new ArrayList<>();
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            answer.add(l);
            if (l.startsWith("<<" + name + ",OK") || l.startsWith("<<" + name + ",FAIL")) {
                return answer;
            }
        }
        throw new IOException("CLI closed after " + answer);
    }

    /** The answer's closing line. */
    public String last(String line) throws IOException {
        List<String> answer = run(line);
        return answer.get(answer.size() - 1);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
