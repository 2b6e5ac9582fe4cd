// Stand-in for the device's resource info service (channel 9), for running the proxy's askResourceInfo without a device.
package standin.device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Answers each request the proxy sends on channel 9 (one byte, 0: heap) with the heap usage and
 * limit, u32 each, little-endian: the simulated VM's heap (-vm), else this process's own Java heap.
 */
class ResourceInfo implements StandInDevice.ChannelListener {
    private final StandInDevice device;

    ResourceInfo(StandInDevice device) {
        this.device = device;
    }

    @Override
    public void received(int channel, byte[] data) throws IOException {
        Runtime rt = Runtime.getRuntime();
        int[] heap = device.vm != null ? device.vm.heap()
                : new int[]{(int) (rt.totalMemory() - rt.freeMemory()), (int) Math.min(rt.maxMemory(), Integer.MAX_VALUE)};
        device.send(channel, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(heap[0]).putInt(heap[1]).array());
    }
}
