/*
 * Discovers a device on the local network by broadcasting a fixed request datagram and waiting for
 * a reply that starts with a fixed marker. Calls must come in order: initiate opens the socket and
 * sends, waitResponse blocks until a matching reply arrives and records the device id, and the
 * getters then read the result. cancel closes the socket. The list of non-loopback interfaces is
 * cached between initiate calls and rescanned after a configured number of seconds.
 */
package com.oracle.vmagent.proxy.autodetect;

import com.oracle.vmagent.proxy.Options;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class UDPDetector
{
    private final int requestPort;
    private final int responsePort;
    /**
     * Bound to responsePort by initiate, so the device's reply must arrive on that port; null
     * before initiate and after cancel.
     */
    private DatagramSocket socket;
    private static final byte[] request = new byte[]{1, 2, 3, 5};
    private final byte[] response = new byte[1024];
    /**
     * Reused for every receive, so its address and the response buffer reflect the last datagram
     * received.
     */
    private final DatagramPacket responsePacket = new DatagramPacket(response, response.length);
    private String deviceId;
    private List<NetworkInterface> interfaces;
    private final int networkInterfaceRescanSeconds;
    private long networkInterfaceScanTimestamp;

    public UDPDetector(Options options)
    {
        requestPort = options.udpDetectionRequestPort;
        responsePort = options.udpDetectionResponsePort;
        networkInterfaceRescanSeconds = options.networkInterfaceRescanSeconds;
    }

    public void initiate() throws IOException
    {
        socket = new DatagramSocket(responsePort);

        // Sent first to the limited broadcast address, then below to each interface's own
        // broadcast address, so the request reaches every subnet the host is attached to.
        DatagramPacket packet = new DatagramPacket(request, request.length, new InetSocketAddress(InetAddress.getByName("255.255.255.255"), requestPort));
        socket.setBroadcast(true);
        socket.send(packet);

        // Elapsed nanoseconds are truncated to whole seconds: with a 30-second setting, 30.9 s
        // elapsed gives 30 and no rescan, while 31.2 s gives 31 and triggers one.
        if (interfaces == null || (System.nanoTime() - networkInterfaceScanTimestamp) / 1000000000 > networkInterfaceRescanSeconds)
        {
            interfaces = new LinkedList<NetworkInterface>();
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements())
            {
                NetworkInterface ni = networkInterfaces.nextElement();
                String displayName = ni.getDisplayName();
                //we are just looking for real interfaces
                if (displayName != null && displayName.trim().length() > 0 && !ni.isLoopback())
                    interfaces.add(ni);
            }
            networkInterfaceScanTimestamp = System.nanoTime();
        }

        if (interfaces != null)
        {
            for (NetworkInterface ni : interfaces)
            {
                // isUp is checked on each call because the cached list may hold interfaces that
                // have gone down since the scan.
                if (ni.isUp())
                {
                    for (InterfaceAddress ifAddress : ni.getInterfaceAddresses())
                    {
                        if (ifAddress != null)
                        {
                            InetAddress broadcast = ifAddress.getBroadcast();
                            // IPv6 addresses have no broadcast address, so they are skipped.
                            if (broadcast != null)
                            {
                                packet = new DatagramPacket(request, request.length, new InetSocketAddress(broadcast, requestPort));
                                socket.send(packet);
                            }
                        }
                    }
                }
            }
        }

    }

    public void waitResponse() throws IOException
    {
        boolean found;
        do
        {
            // No timeout is set, so receive blocks until a datagram arrives; closing the socket
            // through cancel makes it return by throwing.
            socket.receive(responsePacket);
            found = (response[0] == (byte)0xAB && response[1] == (byte)0xA8 && response[2] == (byte)0xA9 && response[3] == (byte)0xAF);
        }
        while (!found);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response, 4, response.length - 4));
        // The id follows the four marker bytes as a modified UTF-8 string with a two-byte length
        // prefix, the format DataInputStream.readUTF expects.
        deviceId = in.readUTF();
    }

    public void cancel()
    {
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    public String getDetectedAddress()
    {
        // Valid only after waitResponse returns; before any packet is received, getAddress returns
        // null and this throws NullPointerException.
        return responsePacket.getAddress().getHostAddress();
    }

    public String getDetectedDeviceId()
    {
        return deviceId;
    }
}
