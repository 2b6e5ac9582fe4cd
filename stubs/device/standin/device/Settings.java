// Stand-in for the device's settings store, for running the proxy's settings jobs without a device.
package standin.device;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device's properties, kept in {@code <root>/settings.properties} (copied from the stand-in's
 * settings.properties on first start). Each line reads {@code name = access type [value]}, access
 * {@code rw} or {@code ro}, type {@code string}, {@code bool} or {@code int}. A value set by the
 * proxy shows as the changed value until the device restarts; save writes it to the file.
 */
public class Settings {
    static final String FILE = "settings.properties";
    private static final List<String> TYPES = Arrays.asList("string", "bool", "int");
    private static Settings shared;

    /** One property: type code as in com.oracle.configuration.Property, value in effect, value set since start. */
    static class Entry {
        int type;
        boolean readonly;
        String value;
        String changed;
        /** Set since the last save. */
        boolean unsaved;
    }

    private final File file;
    private final Map<String, Entry> entries = new TreeMap<>();

    /**
     * The store of the device's root, loaded on first use; handlers of other commands read and
     * switch properties through it (e.g. keystore.config).
     */
    public static synchronized Settings of(StandInDevice device) {
        if (shared == null) {
            try {
                shared = new Settings(new File(device.root(), FILE));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return shared;
    }

    Settings(File file) throws IOException {
        this.file = file;
        if (!file.exists()) {
            try (InputStream in = Settings.class.getResourceAsStream(FILE)) {
                Files.copy(in, file.toPath());
            }
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String[] p = line.substring(eq + 1).trim().split(" ", 3);
            Entry e = new Entry();
            e.readonly = p[0].equals("ro");
            e.type = TYPES.indexOf(p[1]) + 1;
            e.value = p.length > 2 ? p[2] : null;
            entries.put(line.substring(0, eq).trim(), e);
        }
    }

    public synchronized Entry get(String name) {
        return entries.get(name);
    }

    /** The value in effect, or the one set since start; null for an unknown or unset property. */
    public synchronized String value(String name) {
        Entry e = entries.get(name);
        return e == null ? null : e.changed != null ? e.changed : e.value;
    }

    public synchronized List<String> names() {
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Sets a value; an unknown name becomes a new string property. False for a read-only
     * property or a value that does not fit the type.
     */
    public synchronized boolean set(String name, String value) {
        Entry e = entries.computeIfAbsent(name, n -> {
            Entry x = new Entry();
            x.type = 1;
            return x;
        });
        if (e.readonly || e.type == 3 && !value.matches("-?\\d+") || e.type == 2 && !value.matches("true|false")) {
            return false;
        }
        e.changed = value;
        e.unsaved = true;
        return true;
    }

    /**
     * Writes every property with its latest value to the file, if any was set since the last save.
     */
    public synchronized void save() throws IOException {
        if (entries.values().stream().noneMatch(e -> e.unsaved)) {
            return;
        }
        StringBuilder out = new StringBuilder("# Device settings: name = access type [value]\n");
        for (Map.Entry<String, Entry> m : entries.entrySet()) {
            Entry e = m.getValue();
            String v = e.changed != null ? e.changed : e.value;
            out.append(m.getKey()).append(" = ").append(e.readonly ? "ro " : "rw ").append(TYPES.get(e.type - 1))
                    .append(v == null ? "" : " " + v).append('\n');
            e.unsaved = false;
        }
        Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
