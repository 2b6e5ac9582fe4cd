/*
 * Handles the set-property console command, which assigns a text value to a named property. The
 * name is token 1, but getPropertyValue cuts the value from the raw input line, so the value can
 * contain spaces that tokenising would split. The settings manager stores the value as given, and
 * the reply notes that the change takes effect after a device restart.
 */
package com.oracle.midp.cli.commands;

import com.oracle.configuration.SettingsManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

/**
 * A command that implements set-property command
 */
public class SetPropertyCLI implements Command {

    private final SettingsManager settings;

    public SetPropertyCLI(ManagerProvider mProvider) {
        this.settings = mProvider.getSettingsManager();
    }

    @Override
    public void execute(String inputLine, String[] inputTokens, OutputWriter output) {

        // Only the name is checked here; a missing value is detected below, after the raw line is
        // examined.
        if (inputTokens.length < 2) {
            output.line("<<set-property,FAIL,missing parameters.");
            output.line(getHelpMessage());
            return;
        }

        // The value is read from inputLine rather than by joining tokens, so the spacing inside it
        // is kept, e.g. "hello   world" stays intact.
        String propValue = getPropertyValue(inputLine, inputTokens);
        if (propValue == null) {
            output.line("<<set-property,FAIL,property value is not specified");
            return;
        }

        try {
            // The value is passed on as text with no type conversion here, unlike net-set.
            settings.setProperty(inputTokens[1], propValue);
            StringBuilder result = new StringBuilder();


            result.append("<<set-property,OK,")
                  .append(inputTokens[1])
                  .append(" = ")
                  .append(propValue)
                  .append("\r\n")
                  .append("Changes will take effect after device restart");

            output.line(result.toString());

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException does not say whether the name or the value was rejected,
            // so both are echoed.
            output.line("<<set-property,FAIL,illegal argument [" + inputTokens[1]
                    + "] or [" + propValue + "].\r\n"
                    + getHelpMessage());
        } catch (IOException e) {
            output.line("<<set-property,FAIL,connection is closed\r\n");
        }

    }

    /**
     * For "set-property a.b   hello world", the tail after the command is " a.b   hello world". The
     * part after the name is "   hello world", and dropping the separating blanks gives "hello
     * world". Nothing after the name gives null.
     */
    private String getPropertyValue(String inputLine, String[] inputTokens) {
        // Skips past the first occurrence of the command word, and the next line then skips past
        // the first occurrence of the name in what remains.
        String propertyTail = inputLine.substring(inputLine.indexOf(inputTokens[0]) + inputTokens[0].length());
        String propertyValue = propertyTail.substring(propertyTail.indexOf(inputTokens[1]) + inputTokens[1].length());
        // Only an empty remainder yields null. A remainder of only blanks, as in "set-property a.b
        // ", becomes an empty string after trimming and is passed on as the value.
        if (propertyValue.isEmpty()) {
            return null;
        }
        // Only leading spaces and tabs are removed; trailing blanks stay in the value.
        return propertyValue.replaceFirst("^[ \t]+", "");
    }

    @Override
    public String getCommandName() {
        return "set-property";
    }

    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<set-property,Usage: set-property name value\r\n");
        result.append("<<set-property,sets 'value' to property 'name'\r\n");
        return result.toString();
    }
}
