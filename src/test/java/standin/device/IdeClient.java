package standin.device;

import com.oracle.swm.I3TestStatusListener;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.ManagerProviderFactory;
import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.proxy.SocketConnector;
import com.oracle.vmagent.util.Logger;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The proxy loaded as a library, as an IDE does (run with proxy.jar first on the class path, so its
 * manifest classes start): {@code i3 <test> <proxy options>} runs an i3 test, then cancels;
 * {@code heap <proxy options>} asks resource info with a null listener, then with one. It prints
 * what the listeners receive and exits.
 */
public class IdeClient {
    public static void main(String[] args) throws Exception {
        // args[0] chooses the mode. For "i3", args[1] is the test name, so the proxy options start
        // at index 2; otherwise they start at 1.
        String[] options = Arrays.copyOfRange(args, args[0].equals("i3") ? 2 : 1, args.length);
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the listener lambda hand the proxy back to main.
        Proxy[] connected = new Proxy[1];
        Logger.initConsole(options);
        ProxyStarter.initialize(options);
        // The listener is added before connect so that PROXY_CREATED cannot be missed.
        ProxyStarter.addProxyListener((proxy, status, error) -> {
            if (status == ProxyStatusListener.PROXY_CREATED) {
                connected[0] = proxy;
                // Any connection status change releases main, whether or not isReady is set.
                ManagerProviderFactory.getManagerProvider(proxy).addConnectionStatusListener((p, isReady) -> ready.countDown());
            }
        });
        Options global = ProxyStarter.getGlobalOptions();
        ProxyStarter.connect(new SocketConnector(global.deviceAddr, global.devicePort));
        // The result of await is not checked: after 30 seconds main goes on anyway.
        ready.await(30, TimeUnit.SECONDS);
        if (args[0].equals("i3")) {
            ManagerProvider device = ManagerProviderFactory.getManagerProvider(connected[0]);
            device.getI3TestManager().run(new String[]{args[1]}, new I3TestStatusListener() {
                @Override
                public void notifyStatusChanged(int status) {
                    System.out.println("i3 status " + status);
                    // Any status other than RUNNING ends the wait.
                    if (status != I3TestStatusListener.RUNNING) {
                        done.countDown();
                    }
                }

                @Override
                public void notifyConnectionClosed() {
                }
            });
            done.await(10, TimeUnit.SECONDS);
            // The cancel is sent even when the test has already finished.
            device.getI3TestManager().cancel();
            System.out.println("i3 cancel sent");
        } else {
            System.out.println("null listener asked: " + connected[0].askResourceInfo(Proxy.RESOURCE_TYPE_HEAP, null));
            connected[0].askResourceInfo(Proxy.RESOURCE_TYPE_HEAP, info -> {
                System.out.println("heap " + info.usage + " of " + info.limit);
                done.countDown();
            });
            done.await(10, TimeUnit.SECONDS);
            // Gives any message logged after the answer, such as the "listener not found" line the
            // test looks for, time to appear before exiting.
            Thread.sleep(500);
        }
        // Ends the JVM whatever threads the proxy started are still running.
        System.exit(0);
    }
}
