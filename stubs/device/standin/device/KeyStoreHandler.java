// Stand-in for the device's public key store and blacklist, for running the proxy's ks-* and blacklist commands without a device.
package standin.device;

import com.oracle.meep.security.BlacklistCommand;
import com.oracle.meep.security.KeyInfo;
import com.oracle.meep.security.KeyStoreClientsCommand;
import com.oracle.meep.security.KeyStoreCommand;
import com.oracle.meep.security.KeyStoreDeleteCommand;
import com.oracle.meep.security.KeyStoreExportCommand;
import com.oracle.meep.security.KeyStoreImportCommand;
import com.oracle.meep.security.KeyStoreListCommand;
import com.oracle.midp.proxy.ProxyCommand;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The device's key store, kept as real files under {@code <root>/keystore}: each key as
 * {@code keys/<n>.bin} (the bytes the proxy sent) and {@code keys/<n>.properties} (owner, validity,
 * client, password flag), the proxy connection certificates likewise under {@code proxy/}, and the
 * blacklist as lines of {@code blacklist.txt}. Keys are numbered from 1 in the order of {@code n},
 * within the client asked for. Import reads owner and validity from what it receives: an X.509
 * certificate (DER or PEM), a PKCS12 of a key and its chain (with the password), or the restricted
 * layout of PublicKeyInfoRestricted.
 */
public class KeyStoreHandler {
    private final File dir;
    private final SuiteStore suites;

    public KeyStoreHandler(StandInDevice device) {
        dir = new File(device.root(), "keystore");
        suites = new SuiteStore(device.root());
    }

    public synchronized void importKey(KeyStoreImportCommand request, CommandChannel channel) throws Exception {
        KeyStoreImportCommand reply = new KeyStoreImportCommand(request);
        X509Certificate cert;
        Properties key;
        try {
            cert = certificate(request.encoded, request.passwd);
            key = cert != null ? describe(cert) : restricted(request.encoded);
        } catch (GeneralSecurityException | IOException e) {
            channel.send(error(reply, KeyStoreCommand.ERROR_CERT_PARSER));
            return;
        }
        String client = request.client == null ? "" : request.client;
        key.setProperty("client", client);
        key.setProperty("passworded", String.valueOf(request.passwd != null));
        File store = store(request.isProxyCertificate);
        for (Properties k : keys(store).values()) {
            if (k.getProperty("owner").equals(key.getProperty("owner")) && k.getProperty("client").equals(client)) {
                channel.send(error(reply, KeyStoreCommand.ERROR_ALREADY_EXISTS));
                return;
            }
        }
        int n = keys(store).isEmpty() ? 1 : keys(store).lastKey() + 1;
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new IOException("Cannot create " + store);
        }
        Files.write(new File(store, n + ".bin").toPath(), request.encoded);
        if (cert != null) {
            Files.write(new File(store, n + ".der").toPath(), cert.getEncoded());
        }
        try (OutputStream out = new FileOutputStream(new File(store, n + ".properties"))) {
            key.store(out, null);
        }
        reply.status = ProxyCommand.STATUS_OK;
        channel.send(reply);
    }

    public synchronized void list(KeyStoreListCommand request, CommandChannel channel) throws Exception {
        TreeMap<Integer, Properties> keys = keys(store(request.isProxyCertificate), request.client);
        if (keys == null) {
            KeyStoreListCommand reply = new KeyStoreListCommand(request, null);
            reply.status = ProxyCommand.STATUS_GENERIC_ERROR;
            reply.errorType = KeyStoreCommand.ERROR_UNKNOWN_CLIENT;
            channel.send(reply);
            return;
        }
        List<KeyInfo> infos = new ArrayList<>();
        for (Properties k : keys.values()) {
            KeyInfo info = new KeyInfo();
            info.owner = k.getProperty("owner");
            info.notBeforeAsLong = Long.parseLong(k.getProperty("notBefore"));
            info.notAfterAsLong = Long.parseLong(k.getProperty("notAfter"));
            info.isPassworded = Boolean.parseBoolean(k.getProperty("passworded"));
            infos.add(info);
        }
        KeyStoreListCommand reply = new KeyStoreListCommand(request, infos);
        reply.status = ProxyCommand.STATUS_OK;
        channel.send(reply);
    }

    /**
     * Deletes the key with the given number, or every key of the owner, within the client (all
     * clients when it is empty).
     */
    public synchronized void delete(KeyStoreDeleteCommand request, CommandChannel channel) throws Exception {
        File store = store(request.isProxyCertificate);
        TreeMap<Integer, Properties> keys = keys(store, request.client);
        List<Integer> found = new ArrayList<>();
        if (keys != null && request.owner != null) {
            for (Integer n : keys.keySet()) {
                if (keys.get(n).getProperty("owner").equals(request.owner)) {
                    found.add(n);
                }
            }
        } else if (keys != null && request.index >= 1 && request.index <= keys.size()) {
            found.add(new ArrayList<>(keys.keySet()).get(request.index - 1));
        }
        for (Integer n : found) {
            Files.delete(new File(store, n + ".bin").toPath());
            Files.delete(new File(store, n + ".properties").toPath());
            Files.deleteIfExists(new File(store, n + ".der").toPath());
        }
        KeyStoreDeleteCommand reply = new KeyStoreDeleteCommand(request);
        reply.status = found.isEmpty() ? ProxyCommand.STATUS_GENERIC_ERROR : ProxyCommand.STATUS_OK;
        channel.send(reply);
    }

    /**
     * Answers with the certificate (DER) of the key with the given number within the client.
     */
    public synchronized void export(KeyStoreExportCommand request, CommandChannel channel) throws Exception {
        File store = store(request.isProxyCertificate);
        TreeMap<Integer, Properties> keys = keys(store, request.client);
        File der = keys == null || request.index < 1 || request.index > keys.size() ? null
                : new File(store, new ArrayList<>(keys.keySet()).get(request.index - 1) + ".der");
        if (der == null || !der.isFile()) {
            KeyStoreExportCommand reply = new KeyStoreExportCommand(request, null);
            reply.status = ProxyCommand.STATUS_GENERIC_ERROR;
            channel.send(reply);
            return;
        }
        channel.send(new KeyStoreExportCommand(request, Files.readAllBytes(der.toPath())));
    }

    public synchronized void clients(KeyStoreClientsCommand request, CommandChannel channel) throws Exception {
        channel.send(new KeyStoreClientsCommand(request, new ArrayList<>(clients())));
    }

    /**
     * Adds a client known to the key store, or an installed application, to the blacklist.
     */
    public synchronized void blacklist(BlacklistCommand request, CommandChannel channel) throws Exception {
        boolean known = request.clientName != null ? clients().contains(request.clientName)
                : suites.find(request.appName, request.vendor) != null;
        if (known) {
            String line = request.clientName != null ? "client " + request.clientName
                    : "app " + request.appName + "|" + request.vendor;
            dir.mkdirs();
            Files.write(new File(dir, "blacklist.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        channel.send(new BlacklistCommand(request, known ? ProxyCommand.STATUS_OK : ProxyCommand.STATUS_GENERIC_ERROR));
    }

    private static KeyStoreCommand error(KeyStoreCommand reply, int errorType) {
        reply.status = ProxyCommand.STATUS_INTERNAL_ERROR;
        reply.errorType = (byte) errorType;
        return reply;
    }

    private File store(boolean proxy) {
        return new File(dir, proxy ? "proxy" : "keys");
    }

    /** The client names of the stored keys, blank ones left out. */
    private TreeSet<String> clients() throws IOException {
        TreeSet<String> clients = new TreeSet<>();
        for (Properties k : keys(store(false)).values()) {
            if (!k.getProperty("client").isEmpty()) {
                clients.add(k.getProperty("client"));
            }
        }
        return clients;
    }

    /** The keys of the client (all with an empty one) by number, or null when no key has that client. */
    private TreeMap<Integer, Properties> keys(File store, String client) throws IOException {
        TreeMap<Integer, Properties> keys = keys(store);
        if (client == null || client.isEmpty()) {
            return keys;
        }
        keys.values().removeIf(k -> !k.getProperty("client").equals(client));
        return keys.isEmpty() ? null : keys;
    }

    private static TreeMap<Integer, Properties> keys(File store) throws IOException {
        TreeMap<Integer, Properties> keys = new TreeMap<>();
        String[] names = store.list();
        for (String name : names != null ? names : new String[0]) {
            if (name.endsWith(".properties")) {
                Properties k = new Properties();
                try (InputStream in = new FileInputStream(new File(store, name))) {
                    k.load(in);
                }
                keys.put(Integer.valueOf(name.substring(0, name.indexOf('.'))), k);
            }
        }
        return keys;
    }

    /** Owner and validity (epoch milliseconds) of a certificate. */
    private static Properties describe(X509Certificate cert) {
        Properties key = new Properties();
        key.setProperty("owner", cert.getSubjectX500Principal().getName());
        key.setProperty("notBefore", String.valueOf(cert.getNotBefore().getTime()));
        key.setProperty("notAfter", String.valueOf(cert.getNotAfter().getTime()));
        return key;
    }

    /**
     * Owner and validity of a PublicKeyInfoRestricted: owner, notBefore, notAfter, algorithm,
     * modulus, exponent, domain, two flags.
     */
    private static Properties restricted(byte[] encoded) throws IOException {
        Properties key = new Properties();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
        key.setProperty("owner", in.readUTF());
        key.setProperty("notBefore", String.valueOf(in.readLong()));
        key.setProperty("notAfter", String.valueOf(in.readLong()));
        key.setProperty("algorithm", in.readUTF());
        in.readFully(new byte[in.readInt()]);
        in.readFully(new byte[in.readInt()]);
        key.setProperty("domain", in.readUTF());
        in.readBoolean();
        in.readBoolean();
        if (in.available() != 0) {
            throw new IOException("Trailing bytes after the key");
        }
        return key;
    }

    /**
     * The certificate of a DER or PEM certificate, or the first of the chain of a PKCS12 (sent
     * with its password); null for other bytes.
     */
    private static X509Certificate certificate(byte[] encoded, String passwd) throws IOException, GeneralSecurityException {
        if (encoded.length == 0 || encoded[0] != 0x30 && encoded[0] != '-') {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (GeneralSecurityException e) {
            if (passwd == null) {
                throw e;
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(encoded), passwd.toCharArray());
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                ks.getKey(alias, passwd.toCharArray());
                return (X509Certificate) ks.getCertificate(alias);
            }
        }
        throw new GeneralSecurityException("No key in the PKCS12");
    }
}
