/*
 * Routes keystore list requests to a platform or restricted list command, fixed when this object
 * is built from the "keystore.config" setting. Each Command method calls the same method on that
 * delegate, so the name, help text and listing output all come from it.
 */
package com.oracle.meep.security;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

import java.util.List;

public class KeyStoreListCliCommand implements Command {
	private KeyStoreManager ksManager;
	private List<String> foundArgs;
	private String client;
	private Command instance;

    public KeyStoreListCliCommand(ManagerProvider mp) {
        ksManager = mp.getKeyStoreManager();

        String keystoreConfig = null;

        try {
			// A failure here leaves the setting null and the restricted delegate is made.
			keystoreConfig = mp.getSettingsManager().getStringProperty("keystore.config");
		} catch (Throwable t) {}

        // Equality on the literal is null-safe, and only an exact "platform" selects the platform
        // variant; any other value selects the restricted one.
        if ("platform".equals(keystoreConfig))
			 instance = new com.oracle.meep.security.platform.KeyStoreListCliCommand(mp);
		else
			 instance = new com.oracle.meep.security.restricted.KeyStoreListCliCommand(mp);
    }
    
	@Override
	public void execute(final String name, final String[] cmdArgs, final OutputWriter out) {

        // Forwards to the delegate chosen at construction.
        instance.execute(name, cmdArgs, out);
    }

	@Override
	public String getCommandName() throws UnsupportedCommandException {
        // Exceptions from the delegate pass through unchanged.
        return instance.getCommandName();
    }

	@Override
	public String getHelpMessage() {
        return instance.getHelpMessage();
    }
}
