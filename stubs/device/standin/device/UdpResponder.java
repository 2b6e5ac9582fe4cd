// Stand-in for the device's answer to the proxy's UDP detection broadcast (-detect).
package standin.device;

import com.oracle.vmagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Answers each {@code 01 02 03 05} datagram on the port with {@code AB A8 A9 AF} and the device id
 * (DataOutputStream.writeUTF), sent to the sender's address and port.
 */
class UdpResponder {
    /** The port the proxy's request goes to by default. */
    static final int PORT = 55208;

    static void start(StandInDevice device, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        out.write(new byte[]{(byte) 0xAB, (byte) 0xA8, (byte) 0xA9, (byte) 0xAF});
        out.writeUTF(device.id());
        Thread responder = new Thread(() -> {
            DatagramPacket request = new DatagramPacket(new byte[16], 16);
            try {
                while (true) {
                    socket.receive(request);
                    byte[] r = request.getData();
                    if (request.getLength() == 4 && r[0] == 1 && r[1] == 2 && r[2] == 3 && r[3] == 5) {
                        Logger.info("Detection request from " + request.getSocketAddress());
                        socket.send(new DatagramPacket(answer.toByteArray(), answer.size(), request.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                Logger.error("UDP responder: " + e);
            }
        }, "UDP responder");
        responder.setDaemon(true);
        responder.start();
        Logger.info("Device " + device.id() + " answers detection on UDP port " + port);
    }
}
