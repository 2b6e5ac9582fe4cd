/*
 * Rejects the blacklist command on every path: the constructor ignores the manager provider,
 * execute throws UnsupportedOperationException, getCommandName throws UnsupportedCommandException,
 * and the help text only says the command is unsupported.
 */
package com.oracle.meep.security.restricted;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.cli.commands.UnsupportedCommandException;
import com.oracle.swm.ManagerProvider;

public class BlacklistCliCommand implements Command {

    public BlacklistCliCommand(ManagerProvider pMgr) {
    }

    public void execute(String command, String[] args, OutputWriter outputWriter) {
        throw new UnsupportedOperationException("Sorry, the blacklist commmand is not "
                + "supported on the current platform.");
    }

    public String getCommandName() throws UnsupportedCommandException {
        throw new UnsupportedCommandException();
    }

    public String getHelpMessage() {
        return "Unsupported command\r\n";
    }
}
