package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.adapter.ReflectionUtil;
import com.oracle.vmagent.proxy.transport.CommUtils;
import com.oracle.vmagent.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Contains the main method to start a proxy.
 * Also, ProxyStarter keeps track of all active proxies.
 */
public class ProxyStarter {
    /**
     * Checked only by assert statements. initialize() must run before the other methods here.
     */
    private static boolean isInit = false;
    private static Options options;
    private final static ArrayList<ProxyStatusListener> listeners = new ArrayList<>();
    /**
     * A connector is removed when it reports event code 2 (see connectInternal).
     */
    private final static List<ProxyConnector> connectors = new ArrayList<>();

    /**
     * Add listener that should be called when a proxy status changes.
     *
     * @param listener
     */
    static public synchronized boolean addProxyListener(ProxyStatusListener listener) {
        assert isInit : "Proxy starter is not initialized";
        return listeners.add(listener);
    }

    /**
     * Remove the given listener.
     *
     * @param listener
     */
    static public synchronized boolean removeProxyListener(ProxyStatusListener listener) {
        assert isInit : "Proxy starter is not initialized";
        return listeners.remove(listener);
    }

    /**
     * Retrieve global options parsed from command line using {@link #initialize} method.
     */
    static public Options getGlobalOptions(){
        assert isInit : "Proxy starter is not initialized";
        return options;
    }

    /**
     * Collects the values of main manifest attributes whose names start with Proxy-Init-On-Start-
     * and passes them to ReflectionUtil as class names, e.g. Proxy-Init-On-Start-1: a.b.C. This
     * only happens when the class URL starts with "jar".
     */
    private static void initializeManifestClasses(){
        Logger.debug("Proxy starter reads MANIFEST to init classes...");
        final Class<ProxyStarter> targetClass = ProxyStarter.class;
        final String PROXY_SERVICE_RUN_CLASSES = "Proxy-Init-On-Start-";
        // e.g. com.oracle.vmagent.proxy.ProxyStarter becomes
        // /com/oracle/vmagent/proxy/ProxyStarter.class.
        String classAsPath = '/' + targetClass.getCanonicalName().replace('.', '/') + ".class";
        URL urlResource = targetClass.getResource(classAsPath);
        String classResourceUrl = urlResource != null ? urlResource.toString() : "";
        // Search classes for initialization
        if (false == classResourceUrl.startsWith("jar")){  // CHeck for JAR packaging
            Logger.info("Proxy started not from JAR, MANIFEST unavailable");
        } else {
            // Replacing the class path inside the jar: URL keeps the same jar, e.g.
            // jar:file:x.jar!/com/oracle/vmagent/proxy/ProxyStarter.class becomes
            // jar:file:x.jar!/META-INF/MANIFEST.MF.
            try {
                // Get the location of the manifest file
                String manifestUrl = classResourceUrl.replace(classAsPath, "/META-INF/MANIFEST.MF");

                // Load the manifest
                Manifest manifest = new Manifest(
                        new URL(manifestUrl).openStream());

                // Get the attributes of the "main" section
                Attributes attr = manifest.getMainAttributes();
                List<String> classesToInit = new ArrayList<String>();
                for (Object curKey : attr.keySet()){
                    if (curKey.toString().startsWith(PROXY_SERVICE_RUN_CLASSES)){
                        classesToInit.add(attr.getValue(curKey.toString()));
                    }
                }
                // Try to init all the service classes described in the manifest
                ReflectionUtil.initializeSubsystems(ProxyStarter.class.getClassLoader(),
                        classesToInit.toArray(new String[classesToInit.size()]));
            } catch (IOException e) {
                Logger.error("Failed to process MANIFEST file: " + e);
            }
        }
    }

    /**
     * Proxy starter initialization.
     */
    static public void initialize(String args[]) {
        // Create global options from command line
        options = new Options(args);
        // Set first: the manifest classes add proxy listeners, which assert it.
        isInit = true;
        initializeManifestClasses();
    }

    /**
     * Start stand alone proxy with specific proxy connector and options provied.
     *
     * @param proxyConnector
     */
    static public void connect(ProxyConnector proxyConnector, String... args){
        assert isInit : "Proxy starter is not initialized";

        // args and the options file are applied to the clone, not to the global options object.
        Options proxyOptions = ProxyStarter.getGlobalOptions().clone();
        proxyOptions.parseOptions(args);
        proxyOptions.parseOptionsFile();

        connectInternal(proxyConnector, proxyOptions);
    }

    /**
     * Internal connect method. Shouldn't be used directly.
     *
     * @param proxyConnector
     * @param proxyOptions
     */
    private static void connectInternal(final ProxyConnector proxyConnector, Options proxyOptions){
        // Registered before connect() so a disconnect reported during connect still removes the
        // connector. connect() may block, e.g. ServerSocketConnector keeps accepting sockets.
        proxyConnector.addProxyConnectorListener(new ProxyConnectorEventListener() {

            @Override
            public void proxyConnectorEvent(int eventCode, String message) {
                // Forget the connector once it reports a disconnect
                if (eventCode == ProxyConnectorEventListener.SHUTDOWN_EVENT){
                    connectors.remove(proxyConnector);
                }
            }
        });
        connectors.add(proxyConnector);
        proxyConnector.connect(proxyOptions);
    }

    /**
     * On failure it logs and returns false, and main then returns without creating a connector.
     */
    private static boolean loadCommPortLibs(){
        try {
            CommUtils.addJCommToClasspath();
            return true;
        } catch (Exception e){
            Logger.error("Error while loading jcomm2se libraries: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts a stand-alone proxy configured from the command line.
     */
    public static void main(String[] args) throws IOException {
        // Initialize and start Logger
        Logger.initConsole(args);

        // Parse global options and initialize the classes listed in the manifest
        initialize(args);
        // Help and device detection exit with status 0 and never connect.
        if (options.help) {
            Options.usage();
            System.exit(0);
        } else if (options.deviceDetection){
            if (loadCommPortLibs() == false){
                return;
            }
            DeviceDetection.interactive();
            System.exit(0);
        }
        // Create proxy connector to initiate a connection
        ProxyConnector proxyConnector;
        // Priority: flight recorder file, then serial port, then client socket, then a listening
        // server socket.
        if (options.flightRecorderPlayerOn) {
            proxyConnector = new FlightRecorderConnector(options.workDir, options.flightRecorderFileName);
        } else if (options.useSerialPort) {
            // load CommPortIdentifier from a jar file
            if (loadCommPortLibs() == false){
                return;
            }
            proxyConnector = new CommPortConnector(options.serialPortName, options.serialPortBaudRate);
        } else if(options.useClientSocket){
            proxyConnector = new SocketConnector(options.deviceAddr, options.devicePort);
        } else {
            // Wait for socket connections by default
            proxyConnector = new ServerSocketConnector(options.vmTCPPort);
        }
        // Connect a proxy using the initialized proxy connector
        connectInternal(proxyConnector, options);
    }

    /**
     * Throws IllegalArgumentException for any code without a name, e.g. 6.
     */
    static public String proxyStatusName(int status) {
        switch (status) {
            case ProxyStatusListener.PROXY_CREATED:
                return "CREATED";
            case ProxyStatusListener.PROXY_CONNECTED:
                return "CONNECTED";
            case ProxyStatusListener.PROXY_DISCONNECTED:
                return "DISCONNECTED";
            case ProxyStatusListener.PROXY_FAILED:
                return "FAILED";
            case ProxyStatusListener.PROXY_VERSION_INCOMPATIBLE:
                return "VERSION INCOMPATIBLE";
            case ProxyStatusListener.PROXY_SHUTDOWN:
                return "SHUTDOWN";
            default:
                throw new IllegalArgumentException("Unknown proxy status: " + status);
        }
    }

    /**
     * Shares the class lock with add/removeProxyListener. Iterating a copy lets a callback add or
     * remove listeners. An unknown status throws in the log call, before any listener is called.
     */
    public static synchronized void notifyProxyStatus(Proxy proxy, int status, String error) {
        assert isInit : "Proxy starter is not initialized";

        Logger.debug("Proxy status changed: proxy=@%d, new status=%s", proxy.hashCode(), proxyStatusName(status));
        for (ProxyStatusListener listener : new ArrayList<ProxyStatusListener >(listeners)) {
            listener.proxyStatusChanged(proxy, status, error);
        }
    }

    /**
     * Shutdown all proxy connections. Do not wait for the proxies to completely shutdown.
     * A shutdown notification will be delivered at a later point of time for each shutdown proxy.
     */
    public static synchronized void shutdown() {
        // Iterates a copy because a connector may remove itself from connectors while shutting
        // down. A failure is logged, and the remaining connectors are still shut down.
        for (ProxyConnector curConnector : new ArrayList<ProxyConnector >(connectors)) {
            try {
                curConnector.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("Shutdown error while disconnect proxy connector: " + curConnector);
            }
        }
    }
}
