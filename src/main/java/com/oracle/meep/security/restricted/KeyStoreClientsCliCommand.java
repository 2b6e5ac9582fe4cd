/*
 * Rejects the ks-clients command on every path: the constructor ignores the manager provider,
 * execute throws UnsupportedOperationException, getCommandName throws UnsupportedCommandException,
 * and the help text only reports the command as unsupported.
 */
package com.oracle.meep.security.restricted;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

public class KeyStoreClientsCliCommand implements Command {

    public KeyStoreClientsCliCommand(ManagerProvider pMgr) {
    }

    public void execute(String command, String[] args, OutputWriter outputWriter) {
        throw new UnsupportedOperationException("Sorry, the ks-clients commmand is not "
                + "supported on the current platform.");
    }

    public String getCommandName() throws UnsupportedCommandException {
        throw new UnsupportedCommandException();
    }

    public String getHelpMessage() {
        return "Unsupported command\r\n";
    }
}
