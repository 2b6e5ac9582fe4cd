package standin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oracle.vmagent.proxy.ProfilerStatusListener.ProfilerStatus;
import com.oracle.vmagent.proxy.ProfilerStatusListener.ProfilerType;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.proxy.SocketConnector;
import com.oracle.vmagent.tooling.cpuprof.TimingContextTree;
import com.oracle.vmagent.tooling.memorymonitor.ClassInfo;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * CPU profiling and the memory monitor of an embedded proxy (ProxyStarter.initialize and connect,
 * Proxy.setProfilerListener) for a device whose VM runs its task with both profiling flags.
 */
public class ProfilerTest {

    @Test(timeout = 60000)
    public void profiledTaskDeliversTimingTreeAndClassList() throws Exception {
        int port = ProxyProcess.freePort();
        // Both futures are completed on the proxy's callback side and read by the test with a
        // 30-second limit.
        CompletableFuture<TimingContextTree> cpu = new CompletableFuture<>();
        CompletableFuture<List<Object>> memory = new CompletableFuture<>();
        // Index 0 holds the class list at the first memory event. Assuming the next event is
        // FINISHED, index 1 holds its class list, and indexes 2 and 3 hold the two tree counts.
        List<Object> memoryResults = new ArrayList<>();
        ProxyStatusListener listener = (proxy, status, error) -> {
            if (status == ProxyStatusListener.PROXY_CONNECTED) {
                // The profiler listener is attached only once the proxy reports that it is
                // connected.
                proxy.setProfilerListener((type, state, id, data) -> {
                    if (type == ProfilerType.CPU && state == ProfilerStatus.FINISHED) {
                        cpu.complete((TimingContextTree) data);
                    } else if (type == ProfilerType.MEMORY && !memory.isDone()) {
                        // an IDE asks for the classes as soon as monitoring starts, and at the end
                        MemoryMonitor monitor = proxy.getMemoryMonitor();
                        // The class list is copied at each event, so later changes in the monitor
                        // don't alter this snapshot.
                        memoryResults.add(new ArrayList<>(monitor.getClassList(id)));
                        if (state == ProfilerStatus.FINISHED) {
                            // The counts of the "method" allocation trees, first with true and
                            // then with false.
                            memoryResults.add(monitor.getAllocationContextTree("method", id, true).getCount());
                            memoryResults.add(monitor.getAllocationContextTree("method", id, false).getCount());
                            // After completion, the !memory.isDone() check ignores any further
                            // memory events.
                            memory.complete(memoryResults);
                        }
                    }
                });
            }
        };
        // "-vm cpu,memory" gives the device's VM both profiling flags. The device is closed before
        // the finally block runs.
        try (ProxyProcess device = ProxyProcess.device("-port", String.valueOf(port), "-vm", "cpu,memory")) {
            // initialize must come before adding the listener and connecting. The listener must be
            // added before connect, or PROXY_CONNECTED could be missed.
            ProxyStarter.initialize(new String[]{"-configs", "stubs/configs"});
            ProxyStarter.addProxyListener(listener);
            ProxyStarter.connect(new SocketConnector("127.0.0.1", port));

            TimingContextTree root = cpu.get(30, TimeUnit.SECONDS);
            // Each step uses child, which fails naming the missing node and its parent, so a
            // broken path shows exactly where it broke.
            TimingContextTree mainThread = child(root, "Thread 1.0");
            TimingContextTree main = child(mainThread, "demo/Main.main([Ljava/lang/String;)V");
            TimingContextTree build = child(main, "demo/Main.build(I)V");
            // The count of label under build is 5.
            assertEquals(5, child(build, "demo/Main.label(I)Ljava/lang/String;").getCount());
            // user code calling ROM code keeps its ROM callee; ROM calling ROM is folded
            assertNotNull(child(child(build, "demo/Node.<init>(ILjava/lang/String;)V"), "java/lang/Object.<init>()V"));
            assertTrue(child(child(build, "demo/Main.label(I)Ljava/lang/String;"), "java/lang/String.<init>([C)V").getChildren().isEmpty());
            assertTrue(main.getSelfTime() >= 0);
            // label's callee spans most of label's own run, and self time leaves callees out
            TimingContextTree label = child(build, "demo/Main.label(I)Ljava/lang/String;");
            TimingContextTree string = child(label, "java/lang/String.<init>([C)V");
            // Allows one unit of slack: label's self time may exceed its callee's self time by at
            // most 1.
            assertTrue(label.getSelfTime() + " > " + string.getSelfTime(), label.getSelfTime() <= string.getSelfTime() + 1);

            List<Object> results = memory.get(30, TimeUnit.SECONDS);
            // Nothing is listed yet when monitoring starts.
            assertTrue(results.toString(), ((Collection<?>) results.get(0)).isEmpty());
            ClassInfo nodes = null;
            // Keeps the last ClassInfo whose name is "demo/Node".
            for (Object info : (Collection<?>) results.get(1)) {
                nodes = ((ClassInfo) info).getName().equals("demo/Node") ? (ClassInfo) info : nodes;
            }
            assertNotNull(results.toString(), nodes);
            assertEquals(3, nodes.getObjectsCount());
            assertEquals(48, nodes.getTotalSize());
            // the task's methods are loaded by the VM, not by its code
            assertEquals(results.toString(), 5, results.get(2));
            assertEquals(results.toString(), 0, results.get(3));
        } finally {
            // ProxyStarter is used through static calls, so its listener and proxy are torn down
            // here even when an assertion fails.
            ProxyStarter.removeProxyListener(listener);
            ProxyStarter.shutdown();
        }
    }

    /**
     * Checks direct children only, matching the exact name, and returns the first match.
     */
    private static TimingContextTree child(TimingContextTree tree, String name) {
        for (TimingContextTree child : tree.getChildren()) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        throw new AssertionError(name + " not under " + tree.getName());
    }
}
