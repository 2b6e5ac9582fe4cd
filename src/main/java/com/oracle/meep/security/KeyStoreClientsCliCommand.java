package com.oracle.meep.security;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

/**
 * Displays all the clients associated with a certain key.
 * Delegates to the platform or restricted implementation depending on
 * the "keystore.config" setting.
 */
public class KeyStoreClientsCliCommand implements Command {

    private KeyStoreManager ksManager;

    private Command instance;

    public KeyStoreClientsCliCommand(ManagerProvider provider) {
        // The keystore manager is fetched even though only the delegate is used below.
        ksManager = provider.getKeyStoreManager();
        String config = null;
        try {
            config = provider.getSettingsManager().getStringProperty("keystore.config");
        } catch (Throwable t) {}
        // When config is null, the restricted implementation is used.
        if (config != null && config.equals("platform")) {
            instance = new com.oracle.meep.security.platform
                    .KeyStoreClientsCliCommand(provider);
        } else {
            instance = new com.oracle.meep.security.restricted
                    .KeyStoreClientsCliCommand(provider);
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
