package com.oracle.kdp;

import com.oracle.kdp.classparser.ClassManager;
import com.oracle.kdp.main.KDPMain;
import com.oracle.kdp.util.Log;
import com.oracle.vmagent.proxy.ProxyInternal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * KDP of one proxy. Each connection of the VM's debug channel gets its own KDPMain session, which
 * listens for the debugger and carries JDWP packets between it and the VM.
 */
public class KDPImpl implements KDPInternal {
    private final ProxyInternal proxy;
    private VMDebugConnection vmDebugConnection;
    private int jdwpPort;
    private final List<String> paths = new ArrayList<>();
    /**
     * Keyed by increasing id, so application paths follow the plain paths in the order they were
     * added.
     */
    private final TreeMap<Integer, String> applications = new TreeMap<>();
    /**
     * Ids start at 1 and are never reused, even after removeApplication.
     */
    private int nextApplicationId = 1;
    private String dir;
    private KDPMain kdpMain;

    public KDPImpl(ProxyInternal proxy) {
        this.proxy = proxy;
    }

    /**
     * Read only by start, so a port set later takes effect at the next start; 0 means the proxy's
     * option.
     */
    @Override
    public void setJdwpPort(int jdwpPort) {
        this.jdwpPort = jdwpPort;
    }

    @Override
    public synchronized void setClasspath(String classpath) {
        paths.clear();
        paths.add(classpath);
    }

    /**
     * The paths, then the applications' paths, joined by File.pathSeparator.
     */
    @Override
    public synchronized String getClasspath() {
        List<String> all = new ArrayList<>(paths);
        all.addAll(applications.values());
        return String.join(File.pathSeparator, all);
    }

    @Override
    public synchronized void addPath(String path) {
        paths.add(path);
    }

    @Override
    public synchronized void removePath(String path) {
        // Removes only the first equal entry.
        paths.remove(path);
    }

    @Override
    public synchronized int addApplication(String path) {
        applications.put(nextApplicationId, path);
        return nextApplicationId++;
    }

    @Override
    public synchronized void removeApplication(int applicationId) {
        applications.remove(applicationId);
    }

    @Override
    public synchronized void start(String dir) {
        // Kept so that notifyVMConnect can restart with the same directory.
        this.dir = dir;
        Options options = new Options();
        options.localPort = jdwpPort != 0 ? jdwpPort : proxy.getOptions().ideDebuggerTCPPort;
        try {
            // The class path is taken now; path changes made later apply only to the next session.
            kdpMain = new KDPMain(options, new ClassManager(dir, getClasspath()), vmDebugConnection);
            Log.LOGN(3, "KDP: waiting for the debugger on port " + options.localPort);
        } catch (IOException e) {
            // A busy port is only logged; the caller gets no exception.
            Log.LOGN(1, "KDP: cannot open port " + options.localPort + ": " + e);
        }
    }

    @Override
    public synchronized void stop() {
        if (kdpMain != null) {
            kdpMain.stop();
            kdpMain = null;
        }
        // The VM side is closed even when no session is running.
        vmDebugConnection.close();
    }

    @Override
    public void setVMDebugConnection(VMDebugConnection vmDebugConnection) {
        this.vmDebugConnection = vmDebugConnection;
    }

    /**
     * A session that already took up a VM stream (or ended) is replaced by a new one, which picks
     * up the new stream.
     */
    @Override
    public synchronized void notifyVMConnect() {
        // A session that has not taken up a stream yet keeps waiting and picks up the new one
        // itself. The old session is stopped first because its stop frees the debugger port that
        // start binds again.
        if (kdpMain != null && kdpMain.isUsed()) {
            kdpMain.stop();
            start(dir);
        }
    }
}
