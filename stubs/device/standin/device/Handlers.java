// Stand-in for the device's VM agent, for running the proxy without a device.
package standin.device;

/**
 * The one place that binds proxy commands to their handlers, one line per handler, e.g.
 * {@code channel.register(GetPropertyCommand.class, new SettingsHandler(device));}.
 */
final class Handlers {
    static void register(StandInDevice device, CommandChannel channel) {
    }
}
