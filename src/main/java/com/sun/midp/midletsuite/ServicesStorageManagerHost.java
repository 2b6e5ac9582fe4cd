package com.sun.midp.midletsuite;

import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.installer.InvalidJadException;
import com.sun.midp.jarutil.JarReaderHost;
import com.sun.midp.jarutil.JarReaderInterface;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.main.SuitePropertiesUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Host side implementation of the services storage: the services of a JAR are read on the host,
 * the binding is done by the device, which knows the installed components.
 */
public class ServicesStorageManagerHost implements ServicesStorageInterface {

    /** Component private router for sending a sub-command. */
    private ProxyCommandRouter router;

    /** Reader for the JARs on the host. */
    private JarReaderInterface jarReader = new JarReaderHost();

    /**
     * Constructs this component given the <code>ProxyCommandRouter</code> to use.
     *
     * @param router command router
     */
    public ServicesStorageManagerHost(ProxyCommandRouter router) {
        this.router = router;
    }

    /**
     * Each file META-INF/services/&lt;service&gt; lists the provider classes of the service, one
     * per line; '#' starts a comment.
     */
    @Override
    public Hashtable<String, String[]> getJarServices(String jarFile) throws IOException {
        Hashtable<String, String[]> services = new Hashtable<String, String[]>();
        String prefix = SuitePropertiesUtils.JAR_SERVICES_PATH + "/";
        for (String name : jarReader.getJarEntryNames(jarFile)) {
            if (!name.startsWith(prefix) || name.endsWith("/")) {
                continue;
            }
            ArrayList<String> providers = new ArrayList<String>();
            String text = new String(jarReader.readJarEntry(jarFile, name),
                    StandardCharsets.UTF_8);
            for (String line : text.split("\r\n|\r|\n")) {
                int comment = line.indexOf('#');
                line = (comment < 0 ? line : line.substring(0, comment)).trim();
                if (line.length() > 0) {
                    providers.add(line);
                }
            }
            services.put(name.substring(prefix.length()),
                    providers.toArray(new String[providers.size()]));
        }
        return services;
    }

    @Override
    public ServicesResoultion performServiceBinding(String[] importedServiceNames,
            String[] clients, String[] containedServiceNames, int componentId,
            int[] componentIds, String[] requiredDeps, Hashtable jarEntries)
            throws InvalidJadException {
        // A LIBlet has no entry table (jarEntries is null): it goes as an empty one.
        PerformServiceBindingCommand cmd = new PerformServiceBindingCommand(
                importedServiceNames, clients, containedServiceNames, componentId,
                componentIds, requiredDeps, jarEntries != null ? jarEntries : new Hashtable());
        ResponseWaiter rw = new ResponseWaiter();
        try {
            if (!router.sendCommand(cmd, rw)) {
                throw new InvalidJadException(AMSIOException.newNetworkIOException(null));
            }
            cmd = (PerformServiceBindingCommand) rw.waitForResponse();
        } catch (InvalidJadException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidJadException(AMSIOException.newNetworkIOException(null, e));
        }
        if (cmd == null) {
            throw new InvalidJadException(AMSIOException.newNetworkIOException(null));
        }
        ServicesResoultion res = new ServicesResoultion();
        res.clientNames = cmd.clientNames;
        res.serviceProviders = cmd.serviceProviders;
        res.unresolvedServices = cmd.unresolvedServices;
        return res;
    }
}
