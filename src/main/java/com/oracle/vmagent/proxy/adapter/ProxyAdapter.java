/*
 * Presents a proxy object created in another class loader as a ProxyInternal, forwarding most
 * calls by looking up the same-named method on the object's class and invoking it reflectively.
 * Parameter types such as listener and transport interfaces are resolved through the object's own
 * loader, so the lookup matches that signature; arguments from this side fit only when the loader
 * hands back the shared class. A few calls reach private members directly. Shutdown drives the
 * object's state bits and notifies ProxyStarter and registered listeners, while several operations
 * always throw. Reflective failures are printed and rethrown as RuntimeException.
 */
package com.oracle.vmagent.proxy.adapter;

import com.oracle.kdp.KDPInternal;
import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.ProfilerStatusListener;
import com.oracle.vmagent.proxy.ProxyConnector;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.proxy.RecordHandler;
import com.oracle.vmagent.proxy.VMConnectionManager;
import com.oracle.vmagent.proxy.adapter81.KDPAdapter;
import com.oracle.vmagent.proxy.adapter81.MemoryMonitorAdapter;
import com.oracle.vmagent.proxy.resource.ResourceInfoListener;
import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitor;
import com.oracle.vmagent.util.Statistics;
import com.oracle.vmagent.vmmodel.VMModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ProxyAdapter implements ProxyInternal {
    /**
     * Target of every forwarded call; a null handle throws NullPointerException in the constructor
     * when its class is read.
     */
    private final Object handle;
    private final int runtimeVerion;
    /**
     * Defining loader of the handle's class, used to resolve parameter types so getMethod finds
     * methods whose signatures name classes from that loader.
     */
    private final ClassLoader loader;
    private static final Logger logger = Logger.getLogger(ProxyAdapter.class);

    /**
     * Listeners which track proxy status
     */
    private final Set<ProxyStatusListener> listeners = new HashSet<>();

    /**
     * Reports the new adapter to ProxyStarter with status code 1 as soon as it is built, before
     * any caller can register shutdown listeners.
     */
    public ProxyAdapter(int runtimeVerion, Object handle) {
        this.handle = handle;
        this.runtimeVerion = runtimeVerion;
        this.loader = handle.getClass().getClassLoader();
        ProxyStarter.notifyProxyStatus(this, 1, null);
    }

    public Object getHandle() {
        return handle;
    }

    public ClassLoader getHandleClassLoader() {
        return loader;
    }

    public int getRuntimeVerion() {
        return runtimeVerion;
    }

    @Override
    public ProxyConnector getProxyConnector() {
        try {
            // getMethod finds only public methods, inherited ones included; the cast succeeds only
            // if the returned object's ProxyConnector is the same class this side sees, otherwise
            // the ClassCastException is wrapped below.
            return (ProxyConnector) handle.getClass().getMethod("getProxyConnector").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getConnectionName() {
        try {
            return (String) handle.getClass().getMethod("getConnectionName").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDeviceInfo() {
        try {
            return (String) handle.getClass().getMethod("getDeviceInfo").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setDeviceInfo(String deviceInfo) {
        try {
            handle.getClass().getMethod("setDeviceInfo", String.class).invoke(handle, deviceInfo);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Options getOptions() {
        try {
            return (Options) handle.getClass().getMethod("getOptions").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public VMModel getVMModel() {
        // Always throws, as do getStatistics, isDispatchThread, sendPacket and
        // getConnectionManager.
        throw new RuntimeException("getVMModel NOT SUPPORTED");
    }

    @Override
    public MemoryMonitor getMemoryMonitor() {
        try {
            // Reads the private field memoryMonitor declared on the handle's exact class, so a
            // field inherited from a superclass is not found; an unset field yields null instead
            // of an adapter.
            final Field memoryMonitorField = handle.getClass().getDeclaredField("memoryMonitor");
            memoryMonitorField.setAccessible(true);
            final Object o = memoryMonitorField.get(handle);
            return o == null ? null : new MemoryMonitorAdapter(o);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean keepConnected() {
        try {
            // Unboxing a null result throws NullPointerException, which the catch below also turns
            // into a RuntimeException.
            return (boolean) handle.getClass().getMethod("keepConnected").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setProfilerListener(ProfilerStatusListener sl) {
        try {
            // The listener type comes from the handle's loader; when that name is shared, as in
            // the 8.1 list, it resolves to the same class as sl, so invoke accepts the argument.
            handle.getClass().getMethod("setProfilerListener",
                    loader.loadClass("com.oracle.vmagent.proxy.ProfilerStatusListener")).invoke(handle, sl);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean askResourceInfo(byte resourceKind, ResourceInfoListener rl) {
        try {
            return (boolean) handle.getClass().getMethod("askResourceInfo", byte.class,
                    loader.loadClass("com.oracle.vmagent.proxy.resource.ResourceInfoListener")).
                    invoke(handle, resourceKind, rl);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public KDPInternal getKDP() {
        try {
            Object o = handle.getClass().getMethod("getKDP").invoke(handle);
            return new KDPAdapter(o);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getOutputEncoding() {
        try {
            return (String) handle.getClass().getMethod("getOutputEncoding").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setConnectionName(String connectionName) {
        try {
            // getDeclaredMethod plus setAccessible reaches a non-public setter, but only one
            // declared on the handle's own class, not on a superclass.
            final Method setConnectionNameMethod = handle.getClass().getDeclaredMethod("setConnectionName", String.class);
            setConnectionNameMethod.setAccessible(true);
            setConnectionNameMethod.invoke(handle, connectionName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setTransport(AgentTransport transport) {
        try {
            final Method setTransportMethod = handle.getClass().getDeclaredMethod("setTransport",
                    loader.loadClass("com.oracle.vmagent.proxy.transport.AgentTransport"));
            setTransportMethod.setAccessible(true);
            setTransportMethod.invoke(handle, transport);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Statistics getStatistics() {
        throw new RuntimeException("getStatistics NOT SUPPORTED");
    }

    @Override
    public void shutdown() {
        try {
            final Class<?> handleClass = handle.getClass();
            // The state word and its bit constants are private to the handle's class, so each is
            // read reflectively; getInt(null) works because the constants are static.
            final Field stateField = handleClass.getDeclaredField("state");
            stateField.setAccessible(true);
            final Field shutdownField = handleClass.getDeclaredField("SHUTDOWN");
            final Field startedField = handleClass.getDeclaredField("STARTED");
            final Field connectedField = handleClass.getDeclaredField("CONNECTED");
            shutdownField.setAccessible(true);
            startedField.setAccessible(true);
            connectedField.setAccessible(true);
            final int state = stateField.getInt(handle);
            final int shutdownFlag = shutdownField.getInt(null);
            final int startedFlag = startedField.getInt(null);
            final int connectedFlag = connectedField.getInt(null);
            final Field threadField = handleClass.getDeclaredField("thread");
            threadField.setAccessible(true);
            final Thread thread = (Thread) threadField.get(handle);
            // Runs only while the shutdown bit is clear, so a second call changes nothing and
            // notifies nobody. Example: with state holding only STARTED, the new state is
            // STARTED|SHUTDOWN, the thread is interrupted, ProxyStarter is skipped because STARTED
            // is set, and every listener still gets status 5.
            if ((state & shutdownFlag) == 0) {
                final int newState = state | shutdownFlag;
                stateField.set(handle, newState);
                if ((newState & startedFlag) != 0 && thread != null) {
                    thread.interrupt();
                }
                // ProxyStarter hears status 5 from here only when neither STARTED nor CONNECTED is
                // set in the new state.
                if ((newState & (startedFlag | connectedFlag)) == 0) {
                    ProxyStarter.notifyProxyStatus(this, 5, null);
                }
                for (ProxyStatusListener listener : listeners) {
                    listener.proxyStatusChanged(this, 5, "");
                }
            }
        } catch (NoSuchFieldException e) {
            // Only missing fields and access failures are wrapped; anything else, such as an
            // exception from a listener, propagates unchanged.
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setProperty(Object key, Object value) {
        try {
            handle.getClass().getMethod("setProperty", Object.class, Object.class).invoke(handle, key, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object getProperty(Object key) {
        try {
            return handle.getClass().getMethod("getProperty", Object.class).invoke(handle, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void start() {
        try {
            // An exception thrown inside the handle's own method arrives as
            // InvocationTargetException, so after wrapping the real cause sits one level deeper.
            handle.getClass().getMethod("start").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        try {
            handle.getClass().getMethod("run").invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setRecordHandler(int recordType, RecordHandler handler) {
        // Only record types 1, 2, 3, 10 and 11 are forwarded; any other type is ignored silently
        // and never reaches the handle.
        if (2 == recordType || 3 == recordType || 11 == recordType || 1 == recordType || 10 == recordType) {
            try {
                handle.getClass().getMethod("setRecordHandler", int.class,
                        loader.loadClass("com.oracle.vmagent.proxy.RecordHandler")).invoke(handle, recordType, handler);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isDispatchThread() {
        throw new RuntimeException("isDispatchThread NOT SUPPORTED");
    }

    @Override
    public void sendPacket(int command, byte[] data, int length) {
        throw new RuntimeException("sendPacket NOT SUPPORTED");
    }

    @Override
    public VMConnectionManager getConnectionManager() {
        throw new RuntimeException("getting of connection manager is not supported");
    }

    @Override
    public synchronized void addShutdownListener(ProxyStatusListener listener) {
        // Listeners added here get status 5 from shutdown the first time the shutdown bit is set;
        // adding the same listener twice keeps one entry.
        listeners.add(listener);
    }

}
