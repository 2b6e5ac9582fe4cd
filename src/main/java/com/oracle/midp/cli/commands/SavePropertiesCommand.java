/*
 * Handles the save-properties console command by asking the settings manager to persist the
 * current properties, printing OK on success. Arguments after the command word are ignored. Any
 * IOException from the save is reported as a plain FAIL line, which does not tell a closed
 * connection apart from a failed write.
 */
package com.oracle.midp.cli.commands;

import com.oracle.configuration.SettingsManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

/**
 * A command that implements save-properties command
 */
public class SavePropertiesCommand implements Command {

    private final SettingsManager settings;

    /**
     * Initializes settings manager
     * @param mProvider the managers provider
     */
    public SavePropertiesCommand(ManagerProvider mProvider) {
        this.settings = mProvider.getSettingsManager();
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[],
     *                                                   com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens,
                        OutputWriter output) {
        try {
            // The OK line below is printed only if this call returns without throwing.
            settings.saveProperties();
            output.line("<<save-properties,OK,success\r\n");
        } catch (IOException e) {
            output.line("<<save-properties,FAIL.\r\n");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "save-properties";
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<save-properties,Usage: save-properties\r\n");
        result.append("<<save-properties,save properties to an internal storage\r\n");
        return result.toString();
    }

}
