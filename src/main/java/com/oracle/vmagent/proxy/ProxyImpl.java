/*
 * ProxyImpl holds one connection to a target VM and drives its lifecycle through a bit-mask state
 * field. The constructor wires a Dispatcher with debugger, resource manager and optional
 * keep-alive handlers, and handlerFactory supplies handlers for other channels. setTransport then
 * builds the VMModel and VMConnectionManager and marks the proxy CONNECTED. run, called directly
 * or on the thread made by start, blocks in the connection manager, then closes the dispatcher and
 * moves to STOPPED. Status changes go to ProxyStarter's global listeners, while shutdown may come
 * from any thread and also informs listeners added here.
 */
package com.oracle.vmagent.proxy;

import com.oracle.kdp.KDPImpl;
import com.oracle.kdp.KDPInternal;
import com.oracle.vmagent.proxy.resource.ResourceInfoListener;
import com.oracle.vmagent.proxy.resource.ResourceManagerHandler;
import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.tooling.cpuprof.CPUProfiler;
import com.oracle.vmagent.tooling.cpuprof.TimingContextTree;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitor;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitorImpl;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.Statistics;
import com.oracle.vmagent.vmmodel.VMModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ProxyImpl implements ProxyInternal {

    /**
     * State bits are combined in the state field; SHUTDOWN can sit alongside the others, so a
     * value such as 12 means STOPPED with shutdown requested.
     */
    private static final int CONNECTED = 1;
    private static final int STARTED = 2;
    private static final int STOPPED = 4;
    private static final int SHUTDOWN = 8;

    public static final byte RESOURCE_TYPE_HEAP = 0;
    private static final String DEFAULT_ENCODING = "UTF-8";
    final private Options options;

    private ProxyConnector proxyConnector;
    /**
     * Null when run is called directly, as ServerSocketConnector does.
     */
    private java.lang.Thread thread;   // The thread that executes run()
    /**
     * Volatile so that a shutdown on another thread and run on the dispatch thread see each
     * other's writes.
     */
    private volatile int state;
    private ProfilerStatusListener profilerListener;
    private String connectionName;
    private String deviceInfo;

    private final HashMap<Object, Object> properties = new HashMap<>();

    /**
     * Filled by addShutdownListener; each entry receives PROXY_SHUTDOWN with an empty message the
     * first time shutdown sets the flag.
     */
    private final Set<ProxyStatusListener> listeners = new HashSet<>();
    private VMConnectionManager vmconn;
    private AgentTransport transport;
    private Thread dispatchThread;
    private final Dispatcher dispatcher;


    /**
     * Null when its constructor threw IOException.
     */
    private final DebuggerHandler debuggerHandler;
    /**
     * Null when construction threw any Exception, which askResourceInfo checks before use.
     */
    private final ResourceManagerHandler resourceManagerHandler;

    private VMModel vmmodel;
    private CPUProfiler cpuProfiler;
    private MemoryMonitorImpl memoryMonitor;
    private KDPImpl kdp;

    public ProxyImpl(Options options, ProxyConnector proxyConnector) {
        this.options = options;
        this.proxyConnector = proxyConnector;

        // handlerFactory is a field initializer, so it has already run and is set when the
        // Dispatcher below receives it.
        debuggerHandler = createDebuggerHandler();
        resourceManagerHandler = createResourceManagerHandler();
        this.dispatcher = new Dispatcher(handlerFactory);

        // Debugger, resource manager and keep-alive record channels
        dispatcher.setRecordHandler(Channel.CHANNEL_JAVA_DEBUGGER, this.debuggerHandler);
        dispatcher.setRecordHandler(Channel.CHANNEL_RESOURCE_MANAGER, resourceManagerHandler);
        if (options.keepAlive) {
            dispatcher.setRecordHandler(Channel.CHANNEL_KEEPALIVE, new KeepaliveChannelHandler(this));
        } else {
            Logger.info("Keep alive is disabled on a host side");
        }
        // ProxyStarter asserts it was initialized, so ProxyStarter.initialize must run before any
        // proxy is built when assertions are enabled.
        ProxyStarter.notifyProxyStatus(this, ProxyStatusListener.PROXY_CREATED, null);
    }

    /**
     * Record handler creation for default proxy channels. In most cases, additional handlers can be set for a channel.
     */
    private final Dispatcher.DefaultHandlerFactory handlerFactory = new Dispatcher.DefaultHandlerFactory() {

        @Override
        public RecordHandler create(int channel) {

            // Lets a failed TCP open fall through to the file branch below instead of returning
            // nothing.
            boolean exceptionCaught = false;
            if (options.defaultChannelOutput == Options.OutputType.TCP) {
                try {
                    int port = Options.getChannelForwardTCPPort(channel);
                    return new TCPChannelForwarder(ProxyImpl.this, port, channel);
                } catch (IOException ex) {
                    // Ignore exception and write data to a file
                    exceptionCaught = true;
                    Logger.error("Error opening TCP port for the channel " + channel);
                }
            }
            // File output by default
            if (options.defaultChannelOutput == Options.OutputType.FILE || exceptionCaught) {
                // For example, channel 5 writes to "channel5.txt" in options.workDir.
                String fileName = "channel" + channel + ".txt";
                return new FileWriterRecordHandler(options.workDir, fileName);
            } else if (options.defaultChannelOutput == Options.OutputType.TTY) {
                // Use System.out as an output for VM tooling channels
                switch (channel) {
                    // In TTY mode only these four channels get a handler; any other channel falls
                    // through to return null.
                    case Channel.CHANNEL_TTY:
                    case Channel.CHANNEL_LOG:
                        return new PrintRecordHandler(System.out, getOutputEncoding());
                    // Add null handlers for the special channels
                    case Channel.CHANNEL_SYSTEM_OUT:
                    case Channel.CHANNEL_SYSTEM_ERR:
                        return new NullRecordHandler();
                    default:
                }
            }
            // Reached for TTY mode on other channels and for any output type other than TCP, FILE
            // or TTY.
            return null;
        }
    };

    public void setTransport(AgentTransport transport) {
        assert this.transport == null;
        this.transport = transport;
        // this.transport is assigned first because getStatistics and getTransport read it while
        // the connection manager is built.
        vmmodel =  new VMModel(options);
        vmconn = new VMConnectionManager(getStatistics(), getDispatcher(), getTransport(), new VMModelUpdater(this));

        // From here the VMModel receives the transport's timestamps.
        transport.addTimestampListener(vmmodel);
        // Overwrites every earlier bit, including a pending SHUTDOWN.
        state = CONNECTED;
    }

    void setConnector(ProxyConnector proxyConnector) {
        this.proxyConnector = proxyConnector;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    AgentTransport getTransport() {
        return transport;
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public Statistics getStatistics() {
        // Requires setTransport first; before that transport is null and this throws
        // NullPointerException.
        return transport.getStatistics();
    }

    @Override
    public ProxyConnector getProxyConnector() {
        return proxyConnector;
    }

    @Override
    public String getConnectionName() {
        return connectionName;
    }

    @Override
    public String getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public VMModel getVMModel() {
        return vmmodel;
    }

    @Override
    public MemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }

    private void initKDP() {
        // The assert catches a double call under -ea; the check below logs and returns without it.
        assert kdp == null;
        if (kdp != null) {
            Logger.error("KDP initialization error. The proxy already have kdp initialized.");
            return;
        }
        kdp = new KDPImpl(this);
        kdp.setVMDebugConnection(debuggerHandler);
        // Without a KDP classpath the KDP is created and wired to the debugger handler but never
        // started.
        if (options.kdpClassPath != null) {
            kdp.setClasspath(options.kdpClassPath);
            kdp.start(".");
        }
    }

    private void checkState(int mask) {
        // Passes if any bit of mask is set: with state 10 (STARTED|SHUTDOWN), checkState(STARTED)
        // passes and checkState(CONNECTED) throws.
        if ((state & mask) == 0) {
            throw new IllegalStateException("Invalid proxy state " + state);
        }
    }

    @Override
    public boolean isDispatchThread() {
        // dispatchThread is null outside run, so this is then false on every thread.
        return Thread.currentThread() == dispatchThread;
    }

    @Override
    public void run() {
        checkState(CONNECTED);

        // Remember current dispatch thread.
        // Assuming method run is always invoke from the same dispatch thread. If other thread is doing a run then,
        // the thread will be re-assigned
        dispatchThread = Thread.currentThread();
        // The KDP is created once per proxy, on the first run.
        if (kdp == null) {
            initKDP();
        }
        // Drops CONNECTED but keeps a pending SHUTDOWN: state 9 becomes 10, so a shutdown
        // requested before run is still reported when run ends.
        state = STARTED | (state & SHUTDOWN);

        ProxyStarter.notifyProxyStatus(this, ProxyStatusListener.PROXY_CONNECTED, null);
        // Blocks until the VM connection ends; shutdown interrupts only a thread made by start.
        vmconn.run();
        dispatcher.close();

        // Continuing the example, 10 becomes 12; with CONNECTED gone, a later run or start fails
        // checkState until setTransport sets CONNECTED again.
        state = STOPPED | (state & (~STARTED));

        ProxyStarter.notifyProxyStatus(this, ProxyStatusListener.PROXY_DISCONNECTED, null);
        // Only when shutdown was requested; otherwise PROXY_DISCONNECTED is the last status
        // reported.
        if ((state & SHUTDOWN) != 0) {
            ProxyStarter.notifyProxyStatus(this, ProxyStatusListener.PROXY_SHUTDOWN, null);
        }
        dispatchThread = null;
    }

    /**
     * Start executing this proxy in a separate thread.
     * The proxy must be in the CONNECTED state.
     */
    @Override
    public void start() {
        checkState(CONNECTED);
        // The proxy is the Runnable, so run executes on the new thread, which shutdown can later
        // interrupt.
        thread = new java.lang.Thread(this);
        thread.start();
    }

    /**
     * Shutdown the proxy. May be called from other threads.
     */
    @Override
    public void shutdown() {
        Logger.debug("Proxy shutdown initiated: proxy=@%d", hashCode());
        // Only the first call acts; later calls find the bit set and do nothing.
        if ((state & SHUTDOWN) == 0) {
            state |= SHUTDOWN;
            if ((state & STARTED) != 0 && thread != null) {
                thread.interrupt();
            }
            // If the proxy is neither connected nor running, deliver shutdown event for the proxy here
            if ((state & (CONNECTED | STARTED)) == 0) {
                ProxyStarter.notifyProxyStatus(this, ProxyStatusListener.PROXY_SHUTDOWN, null);
            }

            for (ProxyStatusListener listener : listeners) {
                listener.proxyStatusChanged(ProxyImpl.this, ProxyStatusListener.PROXY_SHUTDOWN, "");
            }
        }
    }

    /**
     * Keep connected in case of device timeouts and socket drops
     */
    @Override
    public boolean keepConnected() {
        // False once shutdown has begun, whatever reconnectOnDrop says.
        return (state & SHUTDOWN) == 0 && options.reconnectOnDrop;
    }

    @Override
    public void sendPacket(int channel, byte[] data, int len) throws IOException {
        // Packets can be sent only while run is active.
        checkState(STARTED);
        vmconn.sendPacket(channel, data, len);
    }

    @Override
    public void setRecordHandler(int channel, RecordHandler handler) {
        dispatcher.setRecordHandler(channel, handler);
    }

    @Override
    public void setProfilerListener(ProfilerStatusListener profilerListener) {
        this.profilerListener = profilerListener;
    }

    private void notifyProfilerStatus(ProfilerStatusListener.ProfilerType type,
            ProfilerStatusListener.ProfilerStatus status, int isolate, Object data) {
        // Logs the identity hash of data, or 0 when it is null.
        Logger.debug("Profiling status changed: proxy=@%d, type=%s, new status=%s, isolate=%d, data=@%d", hashCode(), type.name(), status.name(), isolate, (data != null ? data.hashCode() : 0));
        if (profilerListener != null) {
            profilerListener.profilerStatusChanged(type, status, isolate, data);
        }
    }

    void cpuProfilingStarted(int isolate) {
        // Changes the options object this proxy was built with.
        options.cpuprof = true;
        cpuProfiler = new CPUProfiler(this);
        vmmodel.startContextTracing();
        notifyProfilerStatus(ProfilerStatusListener.ProfilerType.CPU, ProfilerStatusListener.ProfilerStatus.STARTED,
                isolate, null);
    }

    void cpuProfilingFinished(int isolate) {
        // Requires cpuProfilingStarted first, since cpuProfiler is null until then.
        TimingContextTree tcr = cpuProfiler.collectExecutionTreeTiming();
        notifyProfilerStatus(ProfilerStatusListener.ProfilerType.CPU, ProfilerStatusListener.ProfilerStatus.FINISHED,
                isolate, tcr);
        if (options.debug){
            // The debug dump comes after listeners have already received the tree.
            cpuProfiler.dumpTimingTree(tcr, 1);
        }
    }

    void memoryProfilingStarted(int isolate) {
        memoryMonitor = new MemoryMonitorImpl(this);
        vmmodel.startContextTracing();
        notifyProfilerStatus(ProfilerStatusListener.ProfilerType.MEMORY, ProfilerStatusListener.ProfilerStatus.STARTED,
                isolate, null);
    }

    void memoryProfilingFinished(int isolate) {
        notifyProfilerStatus(ProfilerStatusListener.ProfilerType.MEMORY, ProfilerStatusListener.ProfilerStatus.FINISHED,
                isolate, null);
        // memoryMonitor is set only by memoryProfilingStarted, so that call must come first.
        memoryMonitor.test();
    }

    @Override
    public boolean askResourceInfo(byte requestType, ResourceInfoListener resourceInfoListener) throws IOException {
        // Exact comparison: a proxy with SHUTDOWN also set (state 10) is rejected, as is one whose
        // resource handler failed to build.
        if (state == STARTED && resourceManagerHandler != null) {
            resourceManagerHandler.askResourceInfo(requestType, resourceInfoListener);
            return true;
        } else {
            Logger.error("Proxy is not ready for resource info requests");
            return false;
        }
    }

    @Override
    public KDPInternal getKDP() {
        // The KDP is available only while run is active.
        checkState(STARTED);
        return kdp;
    }

    @Override
    public Object getProperty(Object key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String getOutputEncoding() {
        // Also the encoding used by the TTY and LOG channel printers.
        return DEFAULT_ENCODING;
    }

    private DebuggerHandler createDebuggerHandler() {
        // Returns null on IOException after logging; the constructor stores that null in a final
        // field and registers it on the dispatcher.
        DebuggerHandler result = null;
        try {
            result = new DebuggerHandler(this);
        } catch (IOException e) {
            Logger.error("Java Debugger connection error");
        }
        return result;
    }

    private ResourceManagerHandler createResourceManagerHandler() {
        // Catches any Exception, not only IOException, and returns null, which askResourceInfo
        // checks for.
        ResourceManagerHandler result = null;
        try {
            result = new ResourceManagerHandler(this);
        } catch (Exception e) {
            Logger.error("Resource manager connection error");
        }
        return result;
    }

    @Override
    public VMConnectionManager getConnectionManager() {
        return vmconn;
    }

    @Override
    public synchronized void addShutdownListener(ProxyStatusListener listener) {
        listeners.add(listener);
    }
}
