/*
 * Keystore export entry point that fixes its real implementation in the constructor and passes
 * execute, getCommandName and getHelpMessage straight through. Only a "keystore.config" value of
 * exactly "platform" selects the platform command; null, unreadable or other values select the
 * restricted command.
 */
package com.oracle.meep.security;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

public class KeyStoreExportCliCommand implements Command {
    private KeyStoreManager ksManager;
    private Command         instance;

    public KeyStoreExportCliCommand(ManagerProvider mp) {
        ksManager = mp.getKeyStoreManager();

        String keystoreConfig = null;

        try {
			// Any Throwable here leaves keystoreConfig null, so the restricted command is used.
			keystoreConfig = mp.getSettingsManager().getStringProperty("keystore.config");
		} catch (Throwable t) {}

			 // The literal-first comparison is null-safe and case-sensitive.
			 if ("platform".equals(keystoreConfig))
				 instance = new com.oracle.meep.security.platform.KeyStoreExportCliCommand(mp);
			 else
				 instance = new com.oracle.meep.security.restricted.KeyStoreExportCliCommand(mp);
    }
    
	@Override
	public void execute(final String cmdName, final String[] args, final OutputWriter out) {

        // With no "keystore.config" value, instance is the restricted command.
        instance.execute(cmdName, args, out);
    }
    
	@Override
	public String getCommandName() throws UnsupportedCommandException {
        // Any UnsupportedCommandException comes from the delegate and passes through unchanged.
        return instance.getCommandName();
    }

	@Override
	public String getHelpMessage() {
        // Help text is the delegate's, so it matches whichever variant was chosen.
        return instance.getHelpMessage();
    }    
}
