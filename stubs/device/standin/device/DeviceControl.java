// Stand-in for the device's own control (shutdown, restart, network reconnect, heap dump), for running the proxy's device commands without a device.
package standin.device;

import com.oracle.midp.proxy.DumpHeapCommand;
import com.oracle.midp.proxy.NetReconnectCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ShutdownCommand;
import com.oracle.vmagent.util.Logger;

/**
 * Shutdown ends the VM and the session, then the process; restart and network reconnect end the VM
 * and the session, and the device comes back (listen mode: it waits for the proxy again). A heap
 * dump comes from the simulated VM.
 */
final class DeviceControl {
    /** Time for the proxy to read the answer before the session ends. */
    private static final int GOING_DOWN_MS = 200;

    static void shutdown(ShutdownCommand request, CommandChannel channel) throws Exception {
        Logger.info(request.reboot ? "Restarting" : "Shutting down");
        goDown(new ShutdownCommand(request, ProxyCommand.STATUS_OK), channel);
        if (!request.reboot) {
            System.exit(0);
        }
    }

    static void netReconnect(NetReconnectCommand request, CommandChannel channel) throws Exception {
        Logger.info("Reconnecting to the network; the VM reboots");
        goDown(new NetReconnectCommand(request, ProxyCommand.STATUS_OK), channel);
    }

    static void dumpHeap(DumpHeapCommand request, CommandChannel channel) throws Exception {
        SimulatedVM vm = channel.device().vm;
        if (vm == null) {
            channel.send(new DumpHeapCommand(request, ProxyCommand.STATUS_GENERIC_ERROR));
        } else {
            vm.dumpHeap(request, channel);
        }
    }

    private static void goDown(ProxyCommand answer, CommandChannel channel) throws Exception {
        StandInDevice device = channel.device();
        if (device.vm != null) {
            device.vm.dispose();
        }
        channel.send(answer);
        Thread.sleep(GOING_DOWN_MS);
        device.disconnect();
    }
}
