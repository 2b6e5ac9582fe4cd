// Stand-in for the device's own installer and its host download requests, for running the proxy's ams-install (device installer, hostdownload) without a device.
package standin.device;

import com.oracle.midp.proxy.HostDownloadCommand;
import com.oracle.midp.proxy.InstallCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.vmagent.util.Logger;
import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.installer.JadProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * The device installer (used when {@code enableDeviceInstaller=true} in
 * {@code <root>/components.properties}): answers InstallCommand with progress replies and a final
 * one. It fetches the JAD and JAR itself ({@code file:} or {@code http:} with basic auth), or asks
 * the proxy for them with HostDownloadCommand when the request says download on host, or takes the
 * bytes the request carries; checks them (JAR size, name/vendor/version of JAD and manifest) and
 * adds the suite to the {@link SuiteStore} with its JAR. The standard input line
 * {@code !hostdownload <url> <device file>} sends a HostDownloadCommand on its own.
 */
class DeviceInstaller {
    private final File root;
    private final SuiteStore store;
    private final CommandChannel channel;
    private final Map<Long, CompletableFuture<HostDownloadCommand>> downloads = new ConcurrentHashMap<>();

    DeviceInstaller(StandInDevice device, CommandChannel channel) {
        this.channel = channel;
        root = device.root();
        store = new SuiteStore(root);
        device.onLine("hostdownload", args -> hostDownload(args[1], args[2]));
    }

    /** A failed install: the InstallErrorCodes code and details. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String details) {
            super(details);
            this.code = code;
        }
    }

    void install(InstallCommand request, CommandChannel channel) throws Exception {
        try {
            byte[] jad = request.jadData;
            byte[] jar = request.jarData;
            String url = request.url;
            String jarUrl = url;
            if (jar == null && url != null && url.endsWith(".jad")) {
                channel.send(new InstallCommand(request, 0, 0));
                jad = fetch(url, request, 2);
            }
            Map<String, String> jadAttributes = new LinkedHashMap<>();
            if (jad != null) {
                JadProperties p = new JadProperties();
                p.load(new ByteArrayInputStream(jad), null);
                for (String key : p.getKeys()) {
                    jadAttributes.put(key, p.getProperty(key));
                }
                String ref = jadAttributes.get("MIDlet-Jar-URL");
                if (ref == null) {
                    throw new Failure(18, "MIDlet-Jar-URL");
                }
                jarUrl = url == null ? ref : URI.create(url.replace(" ", "%20")).resolve(ref).toString();
            }
            if (jar == null) {
                channel.send(new InstallCommand(request, 1, 0));
                jar = fetch(jarUrl, request, 20);
            }
            channel.send(new InstallCommand(request, 3, 50));
            Map<String, String> attributes = new LinkedHashMap<>();
            try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
                Manifest manifest = in.getManifest();
                if (manifest == null) {
                    throw new Failure(36, "no manifest");
                }
                for (Map.Entry<Object, Object> e : manifest.getMainAttributes().entrySet()) {
                    attributes.put(((Attributes.Name) e.getKey()).toString(), (String) e.getValue());
                }
            } catch (IOException e) {
                throw new Failure(36, e.getMessage());
            }
            check(jadAttributes, attributes, jar.length);
            attributes.putAll(jadAttributes);
            channel.send(new InstallCommand(request, 4, 90));
            int id = store.add(attributes, url);
            Files.write(new File(store.dir(id), "suite.jar").toPath(), jar);
            Logger.info("Installed suite " + id + " from " + (url != null ? url : "memory"));
            channel.send(new InstallCommand(request, ProxyCommand.STATUS_OK, store.get(id), 0, null));
        } catch (InvalidJadException e) {
            failed(request, new Failure(e.getReason(), e.getExtraData()));
        } catch (Failure f) {
            failed(request, f);
        }
    }

    /** The final reply of a failed install: a server that cannot be reached is an I/O error. */
    private void failed(InstallCommand request, Failure f) throws Exception {
        Logger.info("Install failed: " + f.code + " " + f.getMessage());
        byte status = f.code == 1 || f.code == 19 ? ProxyCommand.STATUS_IO_ERROR : ProxyCommand.STATUS_GENERIC_ERROR;
        channel.send(new InstallCommand(request, status, null, f.code, f.getMessage()));
    }

    /**
     * JAR size, then name, vendor and version: present, and the same in the JAD and the manifest.
     */
    private static void check(Map<String, String> jad, Map<String, String> manifest, int jarSize) throws Failure {
        if (!jad.isEmpty()) {
            String size = jad.get("MIDlet-Jar-Size");
            if (size == null) {
                throw new Failure(21, "MIDlet-Jar-Size");
            }
            if (!size.trim().equals(String.valueOf(jarSize))) {
                throw new Failure(31, "MIDlet-Jar-Size " + size.trim() + ", JAR has " + jarSize + " bytes");
            }
        }
        String[] keys = {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version"};
        int[] codes = {25, 27, 26};
        for (int i = 0; i < keys.length; i++) {
            String m = manifest.get(keys[i]);
            if (m == null && jad.get(keys[i]) == null) {
                throw new Failure(13 + i, keys[i]);
            }
            if (!jad.isEmpty() && !jad.get(keys[i]).trim().equals(m == null ? null : m.trim())) {
                throw new Failure(codes[i], keys[i]);
            }
        }
    }

    /**
     * Fetches a resource: through the proxy when the request asks for download on host, else
     * from a file or over HTTP with the request's credentials.
     *
     * @param notFound the error code when the resource is missing (JAD or JAR not found)
     */
    private byte[] fetch(String url, InstallCommand request, int notFound) throws Exception {
        if (request.downloadOnHost) {
            String withCredentials = request.username == null ? url
                    : url.replaceFirst("://", "://" + request.username + ":" + new String(request.password) + "@");
            String file = "/tmp/download-" + request.uid + (notFound == 2 ? ".jad" : ".jar");
            HostDownloadCommand reply = hostDownload(withCredentials, file);
            if (reply.status != ProxyCommand.STATUS_OK) {
                throw new Failure(notFound, "host download of " + url + " failed with status " + reply.status);
            }
            if (reply.data != null) {
                return reply.data;
            }
            byte[] data = Files.readAllBytes(deviceFile(file).toPath());
            Files.delete(deviceFile(file).toPath());
            return data;
        }
        try {
            if (url.startsWith("file:")) {
                return Files.readAllBytes(new File(URI.create(url.replace(" ", "%20"))).toPath());
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (request.username != null) {
                String auth = request.username + ":" + new String(request.password);
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            if (c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new Failure(33, url);
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
            throw new Failure(notFound, url);
        } catch (IOException | IllegalArgumentException e) {
            throw new Failure(notFound == 2 ? 1 : 19, url + ": " + e);
        }
    }

    /**
     * Sends a HostDownloadCommand request to the proxy and waits for its reply (a minute at most).
     */
    HostDownloadCommand hostDownload(String url, String file) throws Exception {
        HostDownloadCommand request = new HostDownloadCommand(url, file);
        CompletableFuture<HostDownloadCommand> reply = new CompletableFuture<>();
        downloads.put(request.uid, reply);
        try {
            deviceFile(file).getParentFile().mkdirs();
            channel.send(request);
            HostDownloadCommand r = reply.get(60, TimeUnit.SECONDS);
            Logger.info("Host download of " + url + ": status " + r.status + ", "
                    + (r.data != null ? r.data.length + " bytes inline" : r.filesize + " bytes in " + file));
            return r;
        } finally {
            downloads.remove(request.uid);
        }
    }

    /** The proxy's reply to a HostDownloadCommand the device sent. */
    void hostDownloaded(HostDownloadCommand reply, CommandChannel channel) {
        CompletableFuture<HostDownloadCommand> pending = downloads.get(reply.uid);
        if (pending != null) {
            pending.complete(reply);
        }
    }

    /** A device file as {@link TransferHandler} maps it. */
    private File deviceFile(String path) {
        return new File(root, "files/" + path);
    }
}
