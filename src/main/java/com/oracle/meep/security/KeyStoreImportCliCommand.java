/*
 * Front for keystore import that chooses between platform and restricted import commands at
 * construction time, then hands every Command method to that fixed choice. The selection reads
 * "keystore.config" once, so a later change to the setting does not affect an existing instance.
 */
package com.oracle.meep.security;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

public class KeyStoreImportCliCommand implements Command {
    private KeyStoreManager ksManager;
    private Command         instance;

    public KeyStoreImportCliCommand(ManagerProvider mp) {
        ksManager = mp.getKeyStoreManager();

        String keystoreConfig = null;

        try {
			// Any Throwable from the settings lookup is swallowed, leaving keystoreConfig null.
			keystoreConfig = mp.getSettingsManager().getStringProperty("keystore.config");
		} catch (Throwable t) {}

        // Only the exact, case-sensitive string "platform" picks the platform command.
        if ("platform".equals(keystoreConfig))
			 instance = new com.oracle.meep.security.platform.KeyStoreImportCliCommand(mp);
		else
			 instance = new com.oracle.meep.security.restricted.KeyStoreImportCliCommand(mp);
    }
    
	@Override
	public void execute(final String cmdName, final String[] args, final OutputWriter out) {

        // instance falls back to the restricted command when "keystore.config" was missing
        // or could not be read.
        instance.execute(cmdName, args, out);
    }

	@Override
	public String getCommandName() throws UnsupportedCommandException {
        return instance.getCommandName();
    }

	@Override
	public String getHelpMessage() {
        return instance.getHelpMessage();
    }
}
