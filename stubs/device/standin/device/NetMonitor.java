// Stand-in for the device's network monitor agent (channel 10), for running the proxy's network monitor without a device.
package standin.device;

import com.oracle.vmagent.proxy.Channel;
import com.sun.kvem.netmon.NetworkMonitorEvent;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * {@code !net <url>}: the device opens the URL, reads it to the end and reports the connection on
 * channel 10, one serialized NetworkMonitorEvent per step: open (the URL and content type), data
 * received (its length and bytes), close. The message descriptor numbers the connections.
 */
final class NetMonitor {
    /** The stand-in's codes: a URL connection; open, data received, close. */
    static final byte URL_CONNECTION = 0;
    static final byte OPEN = 0;
    static final byte RECEIVED = 1;
    static final byte CLOSE = 2;

    private final CommandChannel channel;
    private int connections;

    NetMonitor(CommandChannel channel) {
        this.channel = channel;
    }

    void open(String[] words) throws Exception {
        String url = words[1];
        int md = ++connections;
        URLConnection connection = new URL(url).openConnection();
        connection.connect();
        send(new NetworkMonitorEvent(URL_CONNECTION, md, OPEN, 0, 0, System.currentTimeMillis(), url, connection.getContentType(), null, null));
        byte[] data;
        try (InputStream in = connection.getInputStream()) {
            data = in.readAllBytes();
        }
        send(new NetworkMonitorEvent(URL_CONNECTION, md, RECEIVED, data.length, 0, System.currentTimeMillis(), url, null, null, data));
        send(new NetworkMonitorEvent(URL_CONNECTION, md, CLOSE, 0, 0, System.currentTimeMillis(), url, null, null, null));
    }

    private void send(NetworkMonitorEvent event) throws Exception {
        channel.device().send(Channel.CHANNEL_NETMON, channel.serializer.serialize(event));
    }
}
