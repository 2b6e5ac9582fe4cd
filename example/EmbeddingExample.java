/*
 * Drives an embedded proxy from one main thread and meets the listener callbacks through one-shot
 * CountDownLatches, one per awaited event: device ready, heap answer, first network event, first
 * CPU profile and shutdown. The status listener catches the created proxy in a one-element array
 * and installs the network, profiler and readiness listeners on it. The main thread uses that
 * proxy only after the ready latch opens. Every wait has a time bound, so a missing event delays
 * shutdown but cannot block it.
 */
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.ManagerProviderFactory;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;
import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.proxy.SocketConnector;
import com.oracle.vmagent.tooling.cpuprof.TimingContextTree;
import com.oracle.vmagent.util.Logger;
import com.sun.kvem.netmon.NetworkMonitorState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an IDE does with the proxy as a library: start it, connect to a device, wait until the
 * device is ready, list its suites, ask its heap usage, follow its network connections and its CPU
 * profile, shut down. The arguments are the proxy's options (e.g. {@code -socketPort 2201}).
 */
public class EmbeddingExample {
    public static void main(String[] args) throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch heap = new CountDownLatch(1);
        CountDownLatch network = new CountDownLatch(1);
        CountDownLatch profile = new CountDownLatch(1);
        CountDownLatch down = new CountDownLatch(1);
        // A one-element array, because a lambda can only capture effectively final locals; the
        // PROXY_CREATED callback writes it before it installs the readiness listener, so the main
        // thread sees it once ready.await returns true.
        Proxy[] connected = new Proxy[1];

        Logger.initConsole(args);
        ProxyStarter.initialize(args);
        // Registered before connect is called below, so the callback is in place for the status
        // changes of that connection.
        ProxyStarter.addProxyListener((proxy, status, error) -> {
            System.out.println("Proxy status: " + ProxyStarter.proxyStatusName(status));
            if (status == ProxyStatusListener.PROXY_CREATED) {
                // Before the device's first record, so no network event or profile is missed
                connected[0] = proxy;
                ((NetworkMonitorState) proxy.getProperty(NetworkMonitorState.class)).setEventListener(event -> {
                    System.out.println(event);
                    network.countDown();
                });
                proxy.setProfilerListener((type, profilerStatus, task, data) -> {
                    System.out.println("Profiler: " + type + " " + profilerStatus + ", task " + task);
                    // Profiler notifications whose data is not a TimingContextTree are only
                    // printed and leave the profile latch closed.
                    if (data instanceof TimingContextTree) {
                        TimingContextTree root = (TimingContextTree) data;
                        System.out.println("Profile: " + root.getName() + " calls " + root.getChildren().size() + " methods");
                        profile.countDown();
                    }
                });
                ManagerProviderFactory.getManagerProvider(proxy).addConnectionStatusListener((p, isReady) -> {
                    // A false readiness notification leaves the latch closed, so only a ready
                    // device lets the main thread go on.
                    if (isReady) {
                        ready.countDown();
                    }
                });
            } else if (status == ProxyStatusListener.PROXY_SHUTDOWN) {
                down.countDown();
            }
        });
        Options options = ProxyStarter.getGlobalOptions();
        ProxyStarter.connect(new SocketConnector(options.deviceAddr, options.devicePort));

        if (ready.await(30, TimeUnit.SECONDS)) {
            ManagerProvider device = ManagerProviderFactory.getManagerProvider(connected[0]);
            for (Suite suite : device.getSuiteManager().getSuites(SuiteType.APPLICATION)) {
                System.out.println("Suite: " + suite.getName() + " " + suite.getVersion() + " by " + suite.getVendor());
            }
            connected[0].askResourceInfo(Proxy.RESOURCE_TYPE_HEAP, info -> {
                System.out.println("Heap: " + info.usage + " of " + info.limit + " bytes used");
                heap.countDown();
            });
            // The three waits are separate, so the worst case is 30 seconds; a latch already at
            // zero returns at once, for example when a network event arrived while the suites were
            // listed.
            heap.await(10, TimeUnit.SECONDS);
            network.await(10, TimeUnit.SECONDS);
            profile.await(10, TimeUnit.SECONDS);
        } else {
            System.out.println("The device is not ready");
        }
        ProxyStarter.shutdown();
        // Waits up to 10 seconds for the PROXY_SHUTDOWN status that the listener turns into a
        // countdown of down.
        down.await(10, TimeUnit.SECONDS);
        // The proxy's command line (a manifest class) keeps its own thread
        System.exit(0);
    }
}
