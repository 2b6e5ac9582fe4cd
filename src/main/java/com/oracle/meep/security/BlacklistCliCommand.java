package com.oracle.meep.security;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

/**
 * CLI command for blacklisting either a client or an application.
 * Delegates to the platform or restricted implementation depending on
 * the "keystore.config" setting.
 */
public class BlacklistCliCommand implements Command {

    private Command instance;

    /**
     * A missing or unreadable "keystore.config" selects the restricted variant.
     */
    public BlacklistCliCommand(ManagerProvider provider) {
        String config = null;
        try {
            config = provider.getSettingsManager().getStringProperty("keystore.config");
        } catch (Throwable t) {}
        // Only the exact value "platform" selects the platform variant; any other value, or none,
        // selects the restricted one.
        if ("platform".equals(config)) {
            instance = new com.oracle.meep.security.platform.BlacklistCliCommand(
                        provider);
        } else {
            instance = new com.oracle.meep.security.restricted
                        .BlacklistCliCommand(provider);
        }
    }

    public void execute(String command, String[] args, OutputWriter out) {
        instance.execute(command, args, out);
    }

    public String getCommandName() throws UnsupportedCommandException {
        return instance.getCommandName();
    }

    public String getHelpMessage() {
        return instance.getHelpMessage();
    }
}
