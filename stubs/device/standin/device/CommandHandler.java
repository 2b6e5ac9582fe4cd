// Stand-in for the device's VM agent, for running the proxy without a device.
package standin.device;

import com.oracle.midp.proxy.ProxyCommand;

/**
 * Answers one kind of proxy command on the device's side of the Java channel (ch8), usually with
 * {@code channel.send(response)}. An exception makes the channel answer with an InvalidCommand.
 */
public interface CommandHandler<T extends ProxyCommand> {
    void handle(T request, CommandChannel channel) throws Exception;
}
