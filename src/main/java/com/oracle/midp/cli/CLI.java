/*
 * Runs typed commands against the devices the proxy connects to. A proxy status listener adds a
 * command table for a device once its manager reports ready, and drops the table on disconnect,
 * failure or shutdown. Lines arrive from TCP clients and, with -i, from standard input, each
 * source on its own daemon thread. execute looks a name up first among the device-independent
 * commands, then in the current device's table. The devices map and currentDevice are guarded by
 * the class lock, while common is filled in initialize before any thread starts.
 */
package com.oracle.midp.cli;

import com.oracle.meep.security.BlacklistCliCommand;
import com.oracle.meep.security.KeyStoreClientsCliCommand;
import com.oracle.meep.security.KeyStoreDeleteCliCommand;
import com.oracle.meep.security.KeyStoreExportCliCommand;
import com.oracle.meep.security.KeyStoreImportCliCommand;
import com.oracle.meep.security.KeyStoreListCliCommand;
import com.oracle.midp.cli.commands.*;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.ManagerProviderFactory;
import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The typed command line of the proxy: a TCP listener on the CLI port (loopback only unless
 * -cliAcceptAnyHost) and, with -i, the shell the proxy was started from. Every device whose
 * connection becomes ready gets its own command table; commands go to the current device.
 */
public class CLI {
    /** Commands that need no device. */
    private static final Map<String, Command> common = new LinkedHashMap<>();
    /** Ready devices in connection order, each with its command table. */
    private static final Map<Proxy, Map<String, Command>> devices = new LinkedHashMap<>();
    /**
     * Null while no device is ready; addDevice sets it to the first ready device and removeDevice
     * moves it when that device goes away.
     */
    private static Proxy currentDevice;

    /**
     * Started from the manifest (Proxy-Init-On-Start-*), after ManagerFactory.
     */
    public static void initialize() {
        // These run before any listener or thread exists, so the reader threads later read common
        // without locking.
        register(common, new DeviceListCommand());
        register(common, new ChangeDeviceCommand());
        ProxyStarter.addProxyListener(new ProxyStatusListener() {
            @Override
            public void proxyStatusChanged(Proxy proxy, int status, String error) {
                // A connected proxy is not usable yet; only the manager's ready signal adds it, so
                // a device that never becomes ready gets no table.
                if (status == PROXY_CONNECTED) {
                    // ManagerFactory withholds ready from a device that fails -deviceAuthId.
                    ManagerProviderFactory.getManagerProvider(proxy).addConnectionStatusListener((p, ready) -> {
                        // A false ready is ignored; the device keeps its table until the proxy
                        // reports disconnected, failed or shut down.
                        if (ready) {
                            addDevice(proxy);
                        }
                    });
                } else if (status == PROXY_DISCONNECTED || status == PROXY_FAILED || status == PROXY_SHUTDOWN) {
                    removeDevice(proxy);
                }
            }
        });
        Options options = ProxyStarter.getGlobalOptions();
        if (options.isCLIEnabled || options.forceCLIEnable) {
            try {
                // The backlog is 50 pending connections; a null bind address listens on every
                // interface, otherwise only loopback clients can connect.
                ServerSocket server = new ServerSocket(options.cliTCPPort, 50,
                        options.cliAcceptAnyHost ? null : InetAddress.getLoopbackAddress());
                start("CLI listener", () -> {
                    while (true) {
                        try {
                            // Each client gets its own thread, so a slow command of one client
                            // does not hold up the others.
                            Socket client = server.accept();
                            start("CLI client", () -> serve(client));
                        } catch (IOException e) {
                            // An accept failure ends the listener for good; the port is not
                            // reopened.
                            Logger.error("CLI listener stopped: " + e.getMessage());
                            return;
                        }
                    }
                });
                Logger.info("CLI is listening on port " + options.cliTCPPort);
            } catch (IOException e) {
                Logger.error("Can't open CLI port " + options.cliTCPPort + ": " + e.getMessage());
            }
        }
        if (options.isInteractive) {
            start("CLI console", () -> serve(System.in, new OutputWriter(System.out)));
        }
    }

    public static synchronized List<Proxy> getConnectedDevices() {
        // A copy, so callers can iterate without holding the class lock.
        return new ArrayList<>(devices.keySet());
    }

    public static synchronized Proxy getCurrentDevice() {
        return currentDevice;
    }

    public static synchronized void changeDevice(Proxy device) {
        currentDevice = device;
    }

    private static void addDevice(Proxy proxy) {
        ManagerProvider mp = ManagerProviderFactory.getManagerProvider(proxy);
        Map<String, Command> table = new LinkedHashMap<>();
        // Commands are built per device around its manager provider, except ShutdownCommand, which
        // takes the proxy itself; register leaves out any whose name lookup throws
        // UnsupportedCommandException.
        for (Command c : new Command[]{new ListCommand(mp), new InfoCommand(mp), new InstallCommand(mp),
                new UpdateCommand(mp), new RemoveCommand(mp), new RunCommand(mp), new StopCommand(mp),
                new PropertyListCLI(mp), new GetPropertyCLI(mp), new SetPropertyCLI(mp),
                new SavePropertiesCommand(mp), new NetInfoCommand(mp), new NetSetCommand(mp),
                new ChangeWorkDirCLI(mp), new PrintWorkDirCLI(mp), new ListDirCLI(mp), new MakeDirCLI(mp),
                new DeleteDirCLI(mp), new DeleteFileCLI(mp), new GetFileCLI(mp), new PutFileCLI(mp),
                new KeyStoreListCliCommand(mp), new KeyStoreImportCliCommand(mp),
                new KeyStoreDeleteCliCommand(mp), new KeyStoreExportCliCommand(mp),
                new KeyStoreClientsCliCommand(mp), new BlacklistCliCommand(mp),
                new ShutdownCommand(proxy), new DumpHeapCommand(mp), new NetReconnectCommand(mp)}) {
            register(table, c);
        }
        // The table is filled before this block, so execute never sees a half-built table; only
        // the first device to become ready is made current.
        synchronized (CLI.class) {
            devices.put(proxy, table);
            if (currentDevice == null) {
                currentDevice = proxy;
            }
        }
        Logger.info("CLI: device " + proxy.getConnectionName() + " is ready");
    }

    private static synchronized void removeDevice(Proxy proxy) {
        if (devices.remove(proxy) != null && proxy.equals(currentDevice)) {
            // Insertion order picks the earliest connected remaining device, e.g. with A, B, C
            // connected and B current, removing B makes A current.
            currentDevice = devices.isEmpty() ? null : devices.keySet().iterator().next();
        }
    }

    /**
     * A command the device does not support is left out of the table and the help.
     */
    private static void register(Map<String, Command> table, Command command) {
        try {
            // A second command with the same name replaces the first in that table.
            table.put(command.getCommandName(), command);
        } catch (UnsupportedCommandException e) {
            Logger.debug("CLI: command not supported: " + e.getMessage());
        }
    }

    private static void serve(Socket client) {
        // The socket is closed when the client's input ends or fails.
        try (Socket socket = client) {
            serve(socket.getInputStream(), new OutputWriter(socket.getOutputStream()));
        } catch (IOException e) {
            Logger.debug("CLI client closed: " + e.getMessage());
        }
    }

    private static void serve(InputStream in, OutputWriter writer) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            // Lines run one after another on this thread until end of stream, so a client's
            // commands never overlap each other.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                execute(line, writer);
            }
        } catch (IOException e) {
            Logger.debug("CLI input closed: " + e.getMessage());
        }
    }

    /**
     * Runs one typed line: the command gets the whole trimmed line, its tokens (name first) and
     * the client's writer.
     */
    static void execute(String line, OutputWriter writer) {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        // Example: "run  2\tx " is trimmed and split into ["run", "2", "x"]; runs of spaces and
        // tabs count as one separator.
        String[] params = line.split("[ \t]+");
        String name = params[0];
        Map<String, Command> table;
        synchronized (CLI.class) {
            // With no current device this lookup yields null, which the rest of the method treats
            // as no device connected.
            table = devices.get(currentDevice);
        }
        // Help lists the common commands, then the current device's, and ends with "<<help,OK".
        if (name.equals("help")) {
            for (Command c : common.values()) {
                writer.line(c.getHelpMessage());
            }
            if (table != null) {
                for (Command c : table.values()) {
                    writer.line(c.getHelpMessage());
                }
            }
            writer.line("<<help,OK");
            return;
        }
        // Common names are checked first, so a device command with the same name as a common one
        // can never be reached.
        Command command = common.get(name);
        if (command == null) {
            if (table == null) {
                // When no device is connected, any name not among the common commands gets this
                // reply rather than "unknown command".
                writer.line("<<" + name + ",FAIL,no device connected");
                return;
            }
            command = table.get(name);
        }
        if (command == null) {
            writer.line("<<" + name + ",FAIL,unknown command");
            return;
        }
        try {
            command.execute(line, params, writer);
        } catch (RuntimeException | Error e) {
            Logger.errorStackTrace(e);
            writer.line("<<" + name + ",FAIL," + e);
        }
    }

    private static void start(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        // Daemon threads do not keep the JVM running once the other threads end.
        thread.setDaemon(true);
        thread.start();
    }
}
