package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;

/**
 * Command interface. All commands, which can be executed in MidpCli, should implement it.
 */
public interface Command {

    /**
     * Executes command implementation.
     * @param commandName displayed name of the command.
     * @param params command parameters.
     * @param writer {@link OutputWriter}
     */
    void execute(String commandName, String[] params, OutputWriter writer);

    /**
     * Returns command name.
     * @return commandName command name.
     * @throws UnsupportedCommandException
     */
    String getCommandName() throws UnsupportedCommandException;

    /**
     * Returns command help message string.
     * @return commandhelp message
     */
    String getHelpMessage();
}
