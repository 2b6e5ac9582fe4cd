package standin.device;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Sample suites (a JAD and a JAR with a manifest) written to a folder, which is served over HTTP
 * on 127.0.0.1 at a free port; paths under {@code /secure/} need basic auth u:p.
 */
public class SampleSuites implements AutoCloseable {
    final File root;
    private final HttpServer http;
    /** Requests served, by path. */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    SampleSuites(File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::send);
        http.createContext("/secure/", this::send).setAuthenticator(new BasicAuthenticator("apps") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("u") && password.equals("p");
            }
        });
        http.start();
    }

    /** The HTTP URL of a file in the folder. */
    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + path;
    }

    /** The file: URL of a file in the folder. */
    String fileUrl(String path) {
        return "file://" + new File(root, path).getAbsolutePath();
    }

    /**
     * Writes {@code <dir>/app.jar} (manifest, one class) and {@code <dir>/app.jad} describing it,
     * its MIDlet-Jar-Size off by sizeError; no MIDlet-Version when version is null.
     */
    void suite(String dir, String name, String version, int sizeError) throws IOException {
        write(dir, "MIDlet-", name, version, sizeError);
    }

    /**
     * As {@link #suite}: a MIDlet suite ("MIDlet-") or a LIBlet ("LIBlet-"), with more attributes
     * ("Key: value", in JAD and manifest) and JAR entries (paths, e.g. META-INF/services/x.Y).
     */
    void write(String dir, String prefix, String name, String version, int sizeError, String... more) throws IOException {
        File d = new File(root, dir);
        d.mkdirs();
        Manifest manifest = new Manifest();
        Attributes a = manifest.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue(prefix + "Name", name);
        a.putValue(prefix + "Vendor", "Acme");
        if (version != null) {
            a.putValue(prefix + "Version", version);
        }
        if (prefix.equals("MIDlet-")) {
            a.putValue("MIDlet-1", name + ",,app.Main");
        }
        a.putValue("MicroEdition-Profile", "MEEP-8.0");
        a.putValue("MicroEdition-Configuration", "CLDC-1.8");
        for (String m : more) {
            if (m.contains(": ")) {
                a.putValue(m.substring(0, m.indexOf(": ")), m.substring(m.indexOf(": ") + 2));
            }
        }
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            out.putNextEntry(new JarEntry("app/Main.class"));
            out.write(new byte[]{(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe});
            for (String m : more) {
                if (!m.contains(": ")) {
                    out.putNextEntry(new JarEntry(m));
                    out.write("app.Provider\n".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        Files.write(new File(d, "app.jar").toPath(), jar.toByteArray());
        StringBuilder jad = new StringBuilder();
        for (Map.Entry<Object, Object> e : a.entrySet()) {
            if (!e.getKey().equals(Attributes.Name.MANIFEST_VERSION)) {
                jad.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        jad.append(prefix).append("Jar-URL: app.jar\n").append(prefix).append("Jar-Size: ").append(jar.size() + sizeError).append('\n');
        Files.write(new File(d, "app.jad").toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        File file = new File(root, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor"
                        : path.endsWith(".jar") ? "application/java-archive" : "application/zip");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
