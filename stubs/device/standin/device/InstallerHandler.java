// Stand-in for the device's side of the host installer (suite ids, storage, authentication, storing), for running the proxy's ams-install without a device.
package standin.device;

import com.oracle.meep.security.AuthenticateApplicationCommand;
import com.oracle.swm.Suite;
import com.oracle.vmagent.util.Logger;
import com.sun.midp.installer.GetUsedComponentsCommand;
import com.sun.midp.installer.InstallData;
import com.sun.midp.installer.JadProperties;
import com.sun.midp.installer.OTANotificationCommand;
import com.sun.midp.installer.UsedComponents;
import com.sun.midp.io.j2me.storage.GetBytesAvailableForFilesCommand;
import com.sun.midp.io.j2me.storage.GetTmpJarFileNameCommand;
import com.sun.midp.midletsuite.CreateComponentIdCommand;
import com.sun.midp.midletsuite.CreateSuiteIdCommand;
import com.sun.midp.midletsuite.FindComponentIdCommand;
import com.sun.midp.midletsuite.GetComponentInfoCommand;
import com.sun.midp.midletsuite.GetComponentJarEntryNamesCommand;
import com.sun.midp.midletsuite.GetComponentPropertiesCommand;
import com.sun.midp.midletsuite.GetMIDletDataCommand;
import com.sun.midp.midletsuite.GetSuiteComponentIdsCommand;
import com.sun.midp.midletsuite.MIDletSuiteData;
import com.sun.midp.midletsuite.PerformServiceBindingCommand;
import com.sun.midp.midletsuite.RemoveAllUnusedComponentsCommand;
import com.sun.midp.midletsuite.SetSuiteComponentIdsCommand;
import com.sun.midp.midletsuite.StoreSuiteCommand;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Answers what the proxy's host installer asks of the device. The AMS features come from
 * {@code <root>/components.properties} (enableMEEPSecurity, enableServicesFramework,
 * enableDynamicComponents, enableDeviceInstaller; all but the device installer are on when the file
 * or a key is missing). Stored suites go to the {@link SuiteStore}; what it does not keep (client,
 * deniedActions, liblets, the services it provides) is in {@code install.properties} in the
 * suite's folder, and its JAR there as {@code suite.jar}. The temporary JAR is device file
 * {@code /tmp/<suite id>.jar}, i.e.
 * {@code <root>/files/tmp/<suite id>.jar} as {@link TransferHandler} maps it.
 */
class InstallerHandler {
    private final File root;
    private final SuiteStore store;

    InstallerHandler(StandInDevice device) {
        root = device.root();
        store = new SuiteStore(root);
    }

    /**
     * The AMS features the device runs with, from {@code <root>/components.properties}.
     */
    static UsedComponents usedComponents(File root) throws IOException {
        Properties p = new Properties();
        File f = new File(root, "components.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        UsedComponents c = new UsedComponents();
        c.enableMEEPSecurity = Boolean.parseBoolean(p.getProperty("enableMEEPSecurity", "true"));
        c.enableServicesFramework = Boolean.parseBoolean(p.getProperty("enableServicesFramework", "true"));
        c.enableDynamicComponents = Boolean.parseBoolean(p.getProperty("enableDynamicComponents", "true"));
        c.enableDeviceInstaller = Boolean.parseBoolean(p.getProperty("enableDeviceInstaller", "false"));
        return c;
    }

    void usedComponents(GetUsedComponentsCommand request, CommandChannel channel) throws Exception {
        GetUsedComponentsCommand reply = new GetUsedComponentsCommand(request, usedComponents(root));
        reply.status = 1;
        channel.send(reply);
    }

    /** Status 1 with null data when no suite of this vendor and name is stored. */
    void midletData(GetMIDletDataCommand request, CommandChannel channel) throws Exception {
        Suite suite = store.find(request.name, request.vendor);
        MIDletSuiteData data = null;
        if (suite != null) {
            Properties install = install(suite.suiteId);
            data = new MIDletSuiteData();
            data.id = suite.suiteId;
            data.version = suite.version;
            data.downloadUrl = suite.url;
            data.client = install.getProperty("client");
            data.deniedActions = Integer.parseInt(install.getProperty("deniedActions", "0"));
        }
        GetMIDletDataCommand reply = new GetMIDletDataCommand(request, data, 0);
        reply.status = 1;
        channel.send(reply);
    }

    void bytesAvailable(GetBytesAvailableForFilesCommand request, CommandChannel channel) throws Exception {
        GetBytesAvailableForFilesCommand reply = new GetBytesAvailableForFilesCommand(request, root.getUsableSpace());
        reply.status = 1;
        channel.send(reply);
    }

    void createSuiteId(CreateSuiteIdCommand request, CommandChannel channel) throws Exception {
        CreateSuiteIdCommand reply = new CreateSuiteIdCommand(request, newId());
        reply.status = 1;
        channel.send(reply);
    }

    void createComponentId(CreateComponentIdCommand request, CommandChannel channel) throws Exception {
        CreateComponentIdCommand reply = new CreateComponentIdCommand(request, newId());
        reply.status = 1;
        channel.send(reply);
    }

    /** The id the store gives the next new suite: one above those stored. */
    private int newId() throws IOException {
        int id = 0;
        for (Suite s : store.suites(null)) {
            id = Math.max(id, s.suiteId);
        }
        return id + 1;
    }

    /** The stored LIBlet of this vendor and name with one of the versions, or 0. */
    void findComponentId(FindComponentIdCommand request, CommandChannel channel) throws Exception {
        Suite s = store.find(request.name, request.vendor);
        boolean found = s != null && "LIBRARY".equals(s.type) && Arrays.asList(request.version).contains(s.version);
        FindComponentIdCommand reply = new FindComponentIdCommand(request, found ? s.suiteId : 0);
        reply.status = 1;
        channel.send(reply);
    }

    /** Status 4 for an id not stored. */
    void componentInfo(GetComponentInfoCommand request, CommandChannel channel) throws Exception {
        Suite s = store.get(request.componentId);
        channel.send(s == null ? new GetComponentInfoCommand(request, (byte) 4, null, null, null, false)
                : new GetComponentInfoCommand(request, (byte) 1, s.version, install(s.suiteId).getProperty("client"),
                        new File(store.dir(s.suiteId), "suite.jar").getPath(), false));
    }

    void componentProperties(GetComponentPropertiesCommand request, CommandChannel channel) throws Exception {
        Suite s = store.get(request.componentId);
        channel.send(s == null ? new GetComponentPropertiesCommand(request, (byte) 4, null, null)
                : new GetComponentPropertiesCommand(request, (byte) 1, s.propKeys, s.propValues));
    }

    void componentJarEntryNames(GetComponentJarEntryNamesCommand request, CommandChannel channel) throws Exception {
        try (JarFile jar = new JarFile(new File(store.dir(request.componentId), "suite.jar"))) {
            channel.send(new GetComponentJarEntryNamesCommand(request, (byte) 1,
                    Collections.list(jar.entries()).stream().map(JarEntry::getName).toArray(String[]::new)));
        } catch (IOException e) {
            channel.send(new GetComponentJarEntryNamesCommand(request, (byte) 4, null));
        }
    }

    /** The LIBlets a suite uses; none for a suite not stored yet. */
    void suiteComponentIds(GetSuiteComponentIdsCommand request, CommandChannel channel) throws Exception {
        String ids = request.mode == GetSuiteComponentIdsCommand.LIBLETS
                ? install(request.componentId).getProperty("liblets", "") : "";
        int[] components = ids.isEmpty() ? new int[0] : Arrays.stream(ids.split(",")).mapToInt(Integer::parseInt).toArray();
        channel.send(new GetSuiteComponentIdsCommand(request, (byte) 1, components));
    }

    void setSuiteComponentIds(SetSuiteComponentIdsCommand request, CommandChannel channel) throws Exception {
        for (int id : request.liblets) {
            if (store.get(id) == null) {
                channel.send(new SetSuiteComponentIdsCommand(request, (byte) 2, 5));
                return;
            }
        }
        Properties install = install(request.suiteId);
        install.setProperty("liblets", Arrays.stream(request.liblets).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        saveInstall(request.suiteId, install);
        channel.send(new SetSuiteComponentIdsCommand(request, (byte) 1, 0));
    }

    /** The device would post the message to the notify URL; here it is logged. */
    void otaNotification(OTANotificationCommand request, CommandChannel channel) throws Exception {
        Logger.info("OTA notification to " + request.url + ": " + request.otaInstallMessage);
        OTANotificationCommand reply = new OTANotificationCommand(request);
        reply.status = 1;
        channel.send(reply);
    }

    /**
     * An unsigned suite gets the "untrusted" client; the stand-in has no keys to check a signed
     * one, so that is refused with status 4.
     */
    void authenticate(AuthenticateApplicationCommand request, CommandChannel channel) throws Exception {
        boolean signed = Arrays.asList(request.property).contains("MIDlet-Jar-RSA-SHA1");
        AuthenticateApplicationCommand reply = new AuthenticateApplicationCommand(request, signed ? null : new String[]{"untrusted"});
        reply.status = (byte) (signed ? 4 : 1);
        channel.send(reply);
    }

    void tmpJarFileName(GetTmpJarFileNameCommand request, CommandChannel channel) throws Exception {
        new File(root, "files/tmp").mkdirs();
        channel.send(new GetTmpJarFileNameCommand(request, "/tmp/" + request.suiteId + ".jar", (byte) 1));
    }

    /**
     * Stores the suite from the JAR put on the device (its manifest) and the JAD the command
     * carries, whose attributes win.
     */
    void storeSuite(StoreSuiteCommand request, CommandChannel channel) throws Exception {
        InstallData data = request.data;
        File jar = new File(root, "files/" + data.jarFilename);
        Map<String, String> attributes = new LinkedHashMap<>();
        try (JarFile jarFile = new JarFile(jar)) {
            for (Map.Entry<Object, Object> e : jarFile.getManifest().getMainAttributes().entrySet()) {
                attributes.put(((Attributes.Name) e.getKey()).toString(), (String) e.getValue());
            }
        } catch (IOException e) {
            channel.send(new StoreSuiteCommand(request, (byte) 2, 0, 3, 0, "cannot read " + data.jarFilename + ": " + e));
            return;
        }
        if (data.jad != null) {
            JadProperties jad = new JadProperties();
            jad.load(new ByteArrayInputStream(data.jad), data.jadEncoding);
            for (String key : jad.getKeys()) {
                attributes.put(key, jad.getProperty(key));
            }
        }
        int id = store.add(attributes, data.jadUrl != null ? data.jadUrl : data.jarUrl);
        Files.move(jar.toPath(), new File(store.dir(id), "suite.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties install = install(id);
        if (data.client != null) {
            install.setProperty("client", data.client);
        }
        if (data.componentIds != null) {
            install.setProperty("liblets", Arrays.stream(data.componentIds).limit(data.componentCnt)
                    .mapToObj(String::valueOf).collect(Collectors.joining(",")));
        }
        if (data.containedServiceNames != null) {
            install.setProperty("services", String.join(",", data.containedServiceNames));
        }
        saveInstall(id, install);
        Logger.info("Stored suite " + id + ": " + data.suiteName + "|" + data.suiteVendor + " " + data.suiteVersion);
        channel.send(new StoreSuiteCommand(request, (byte) 1, id, 0, 0, null));
    }

    /**
     * Binds each imported service to the suite itself when it contains it, else to the stored
     * suites that provide it; required services bound to none are unresolved.
     */
    void serviceBinding(PerformServiceBindingCommand request, CommandChannel channel) throws Exception {
        List<String> contained = Arrays.asList(request.containedServiceNames != null ? request.containedServiceNames : new String[0]);
        List<String> required = Arrays.asList(request.deps != null ? request.deps : new String[0]);
        List<Integer> providers = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        for (String service : request.importedServiceNames) {
            boolean found = contained.contains(service);
            for (Suite s : store.suites(null)) {
                String services = install(s.suiteId).getProperty("services", "");
                if (s.suiteId != request.componentID && Arrays.asList(services.split(",")).contains(service)) {
                    providers.add(s.suiteId);
                    found = true;
                }
            }
            if (!found && required.contains(service)) {
                unresolved.add(service);
            }
        }
        PerformServiceBindingCommand reply = new PerformServiceBindingCommand(request,
                providers.stream().distinct().mapToInt(Integer::intValue).toArray(), unresolved.toArray(new String[0]), request.clientNames);
        reply.status = 1;
        channel.send(reply);
    }

    /** LIBlets no suite uses would be removed; the stand-in keeps every stored suite. */
    void removeAllUnused(RemoveAllUnusedComponentsCommand request, CommandChannel channel) throws Exception {
        channel.send(new RemoveAllUnusedComponentsCommand(request, (byte) 1));
    }

    private Properties install(int id) throws IOException {
        Properties p = new Properties();
        File f = new File(store.dir(id), "install.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private void saveInstall(int id, Properties p) throws IOException {
        store.dir(id).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(store.dir(id), "install.properties"))) {
            p.store(out, null);
        }
    }
}
