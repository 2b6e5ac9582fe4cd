// Stand-in for the device's settings service on the Java channel, for running the proxy's settings jobs without a device.
package standin.device;

import com.oracle.configuration.commands.GetAPISettingsConstantsCommand;
import com.oracle.configuration.commands.GetAPIVersionCommand;
import com.oracle.configuration.commands.GetPropertiesCommand;
import com.oracle.configuration.commands.GetPropertyCommand;
import com.oracle.configuration.commands.SavePropertiesCommand;
import com.oracle.configuration.commands.SetPropertyCommand;
import com.oracle.midp.proxy.ProxyCommand;

import java.io.IOException;
import java.util.List;

/**
 * Answers the settings commands from the device's {@link Settings}. API versions are the
 * read-only properties {@code api.<standard|meep|proprietary>.<name>}, the API constants
 * {@code api.maxComponentPerSuite}, {@code api.internalStorageId} and {@code api.supportedIpVersion}.
 */
public class SettingsHandler implements CommandHandler<ProxyCommand> {
    private final Settings settings;

    public SettingsHandler(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void handle(ProxyCommand request, CommandChannel channel) throws Exception {
        ProxyCommand reply;
        byte status = ProxyCommand.STATUS_OK;
        if (request instanceof GetPropertyCommand) {
            GetPropertyCommand r = (GetPropertyCommand) request;
            Settings.Entry e = settings.get(r.name);
            reply = e == null ? new GetPropertyCommand(r, null, null, -1, false, false)
                    : new GetPropertyCommand(r, e.value, e.changed, e.type, e.readonly, e.value != null);
            status = e == null ? ProxyCommand.STATUS_INVALID_ARGUMENT : status;
        } else if (request instanceof GetPropertiesCommand) {
            reply = properties((GetPropertiesCommand) request);
        } else if (request instanceof SetPropertyCommand) {
            reply = new SetPropertyCommand((SetPropertyCommand) request);
            status = settings.set(((SetPropertyCommand) request).name, ((SetPropertyCommand) request).value)
                    ? status : ProxyCommand.STATUS_INVALID_ARGUMENT;
        } else if (request instanceof SavePropertiesCommand) {
            try {
                settings.save();
            } catch (IOException x) {
                status = ProxyCommand.STATUS_IO_ERROR;
            }
            reply = new SavePropertiesCommand((SavePropertiesCommand) request, status);
        } else if (request instanceof GetAPIVersionCommand) {
            GetAPIVersionCommand r = (GetAPIVersionCommand) request;
            String kind = r.proprietaryApi ? "proprietary" : r.meepApi ? "meep" : "standard";
            reply = new GetAPIVersionCommand(r, settings.value("api." + kind + "." + r.apiName));
        } else {
            reply = new GetAPISettingsConstantsCommand((GetAPISettingsConstantsCommand) request,
                    Integer.parseInt(settings.value("api.maxComponentPerSuite")),
                    Integer.parseInt(settings.value("api.internalStorageId")),
                    Short.parseShort(settings.value("api.supportedIpVersion")));
        }
        reply.status = status;
        channel.send(reply);
    }

    /** All names, or with detailed each property's type, value, changed value and access. */
    private GetPropertiesCommand properties(GetPropertiesCommand request) {
        List<String> names = settings.names();
        if (!request.detailed) {
            return new GetPropertiesCommand(request, names.toArray());
        }
        int n = names.size();
        int[] types = new int[n];
        String[] values = new String[n];
        String[] changed = new String[n];
        boolean[] readonly = new boolean[n];
        for (int i = 0; i < n; i++) {
            Settings.Entry e = settings.get(names.get(i));
            types[i] = e.type;
            values[i] = e.value;
            changed[i] = e.changed;
            readonly[i] = e.readonly;
        }
        return new GetPropertiesCommand(request, names.toArray(), types, values, changed, readonly);
    }
}
