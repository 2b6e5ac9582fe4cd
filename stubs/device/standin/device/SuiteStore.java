// Stand-in for the device's suite storage, for running the proxy's application management without a device.
package standin.device;

import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The suites installed on the stand-in device, kept as real files: one folder per suite,
 * {@code <root>/suites/<id>/}, holding {@code suite.properties} (id, type, name, vendor, version,
 * url, state) and {@code attributes.properties} (all JAD/manifest attributes). Other files (a JAR)
 * may be kept in the same folder, see {@link #dir(int)}.
 */
public class SuiteStore {
    private final File dir;

    /**
     * @param deviceRoot the device's root folder ({@link StandInDevice#root()})
     */
    public SuiteStore(File deviceRoot) {
        dir = new File(deviceRoot, "suites");
    }

    /**
     * Stores a suite from its JAD/manifest attributes; a LIBlet when they hold LIBlet-Name. A suite
     * of the same name and vendor is replaced and keeps its id.
     *
     * @return the suite id
     */
    public int add(Map<?, ?> attributes) throws IOException {
        return add(attributes, null);
    }

    /**
     * As {@link #add(Map)}, with the URL the suite was installed from (may be null).
     */
    public synchronized int add(Map<?, ?> attributes, String url) throws IOException {
        Properties attrs = new Properties();
        for (Map.Entry<?, ?> e : attributes.entrySet()) {
            attrs.setProperty(e.getKey().toString().trim(), e.getValue().toString().trim());
        }
        String prefix = attrs.getProperty("LIBlet-Name") != null ? "LIBlet-" : "MIDlet-";
        String name = attrs.getProperty(prefix + "Name");
        String vendor = attrs.getProperty(prefix + "Vendor");
        Suite old = find(name, vendor);
        int id = old != null ? old.suiteId : nextId();
        Properties meta = new Properties();
        meta.setProperty("id", String.valueOf(id));
        meta.setProperty("type", prefix.equals("LIBlet-") ? SuiteType.LIBRARY.name() : SuiteType.APPLICATION.name());
        meta.setProperty("name", name);
        meta.setProperty("vendor", vendor);
        meta.setProperty("version", attrs.getProperty(prefix + "Version", ""));
        meta.setProperty("url", url != null ? url : "");
        meta.setProperty("state", "AVAILABLE");
        File d = dir(id);
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new IOException("Cannot create " + d);
        }
        store(attrs, new File(d, "attributes.properties"));
        store(meta, new File(d, "suite.properties"));
        return id;
    }

    /**
     * The stored suites of the given type (all with null), by id.
     */
    public synchronized List<Suite> suites(SuiteType type) throws IOException {
        TreeSet<Integer> ids = new TreeSet<>();
        File[] files = dir.listFiles();
        for (File f : files != null ? files : new File[0]) {
            if (new File(f, "suite.properties").isFile()) {
                ids.add(Integer.valueOf(f.getName()));
            }
        }
        List<Suite> list = new ArrayList<>();
        for (int id : ids) {
            Suite s = get(id);
            if (type == null || type.name().equals(s.type)) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * The suite with this name and vendor, or null.
     */
    public synchronized Suite find(String name, String vendor) throws IOException {
        for (Suite s : suites(null)) {
            if (s.name.equals(name) && s.vendor.equals(vendor)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The suite with this id, or null.
     */
    public synchronized Suite get(int id) throws IOException {
        File d = dir(id);
        if (!new File(d, "suite.properties").isFile()) {
            return null;
        }
        Properties meta = load(new File(d, "suite.properties"));
        Properties attrs = load(new File(d, "attributes.properties"));
        Suite s = new Suite();
        s.suiteId = id;
        s.type = meta.getProperty("type");
        s.name = meta.getProperty("name");
        s.vendor = meta.getProperty("vendor");
        s.version = meta.getProperty("version");
        String url = meta.getProperty("url", "");
        s.url = url.isEmpty() ? null : url;
        s.jarUrl = attrs.getProperty("MIDlet-Jar-URL", attrs.getProperty("LIBlet-Jar-URL"));
        List<String> keys = new ArrayList<>(new TreeSet<>(attrs.stringPropertyNames()));
        s.propKeys = keys.toArray(new String[0]);
        s.propValues = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            s.propValues[i] = attrs.getProperty(keys.get(i));
        }
        return s;
    }

    /**
     * Removes the suite's folder.
     *
     * @return false when no such suite is stored
     */
    public synchronized boolean remove(int id) {
        File d = dir(id);
        if (!new File(d, "suite.properties").isFile()) {
            return false;
        }
        File[] files = d.listFiles();
        for (File f : files != null ? files : new File[0]) {
            f.delete();
        }
        return d.delete();
    }

    /**
     * The folder of the suite with this id (it may not exist).
     */
    public File dir(int id) {
        return new File(dir, String.valueOf(id));
    }

    private int nextId() throws IOException {
        int id = 1;
        for (Suite s : suites(null)) {
            id = Math.max(id, s.suiteId + 1);
        }
        return id;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private static void store(Properties p, File f) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }
}
