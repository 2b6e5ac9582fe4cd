/*
 * Picks one keystore delete command once, when constructed, and forwards every Command call to it.
 * The "keystore.config" setting decides: exactly "platform" gives the platform variant, and
 * anything else gives the restricted one. The choice is never revisited, so a later change to the
 * setting needs a new instance.
 */
package com.oracle.meep.security;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

public class KeyStoreDeleteCliCommand implements Command {
    private KeyStoreManager ksManager;
    private Command         instance;

    public KeyStoreDeleteCliCommand(ManagerProvider mp) {
        ksManager = mp.getKeyStoreManager();

        String keystoreConfig = null;

        try {
			// Any failure reading the setting leaves it null, so the restricted delegate is used.
			keystoreConfig = mp.getSettingsManager().getStringProperty("keystore.config");
		} catch (Throwable t) {}

        // Calling equals on the literal keeps a null setting from throwing, and matching is
        // case-sensitive, so "Platform" still yields the restricted command.
        if ("platform".equals(keystoreConfig))
			 instance = new com.oracle.meep.security.platform.KeyStoreDeleteCliCommand(mp);
		else
			 instance = new com.oracle.meep.security.restricted.KeyStoreDeleteCliCommand(mp);
    }
    
	@Override
	public void execute(final String cmdName, final String[] args,
                        final OutputWriter out) {

        // If "keystore.config" was unset or unreadable, the restricted delegate handles the
        // call.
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
