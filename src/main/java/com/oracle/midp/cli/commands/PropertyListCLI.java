/*
 * Handles the properties-list console command in two forms. Without arguments it prints the names
 * from the settings manager's ini property list on one line, separated by spaces. With -l it
 * fetches a full properties dump and prints one line per property: access mode, type, name and
 * current value, plus a changed value after "=>" when one exists. Any other argument shape prints
 * invalid parameters and the usage text. An IOException in either form is reported as a closed
 * connection.
 */
package com.oracle.midp.cli.commands;

import com.oracle.configuration.PropertiesDump;
import com.oracle.configuration.PropertyType;
import com.oracle.configuration.SettingsManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;
import java.util.List;

/**
 *  A command that implements properties-list command
 */
public class PropertyListCLI implements Command {

    /**
     * The only second token accepted; anything else there is treated as invalid parameters.
     */
    private static final String LISTING = "-l";

    private final SettingsManager settings;


    /**
     * Initializes settings manager
     * @param mProvider the providers of the managers
     */
    public PropertyListCLI(ManagerProvider mProvider) {
        this.settings = mProvider.getSettingsManager();
    }


    @Override
    public void execute(String inputLine, String[] inputTokens, OutputWriter output) {
        // Limits the call to the command word plus at most one option, so the two branches below
        // cover every remaining length.
        if (inputTokens.length < 1 || inputTokens.length > 2) {
            output.line("<<properties-list,FAIL,invalid parameters\r\n");
            output.line(getHelpMessage());
            return;
        }
        if (1 == inputTokens.length) {
            try {
                List<String> iniPropertiesList = settings.getIniPropertiesList();
                // A null list and an empty list are reported the same way, as OK with no property
                // found.
                if ((null == iniPropertiesList) || iniPropertiesList.isEmpty()) {
                    output.line("<<properties-list,OK,there is no property found\r\n");
                } else {
                    StringBuilder result = new StringBuilder();
                    for (String key : iniPropertiesList) {
                        // Each name is followed by a space, so the printed line ends with a
                        // trailing blank, e.g. "a b ".
                        result.append(key).append(" ");
                    }
                    output.line("<<properties-list," + result);
                }
            } catch (IOException e) {
                output.line("<<properties-list,FAIL,connection is closed\r\n");
            }
        } else if (2 == inputTokens.length) {
            if (!LISTING.equals(inputTokens[1])) {
                output.line("<<properties-list,FAIL,invalid parameters\r\n");
                output.line(getHelpMessage());
                return;
            }
            try {
                // The dump is fetched once, and every key below is read from it rather than by
                // further settings-manager calls.
                PropertiesDump dump = settings.getPropertiesDump();
                List<String> propertiesList = dump.getPropertiesList();
                StringBuilder result = new StringBuilder();
                for (String key : propertiesList) {
                    String access = dump.isPropertyReadonly(key) ? "read only" : "read/write";
                    PropertyType type = dump.getPropertyType(key);
                    String value = null;
                    Object changedValue = null;
                    // Value and changed value come from the getter matching the property's type.
                    // For a type not listed here, both stay null, so the line shows "= null" with
                    // no "=>" part.
                    switch (type) {
                        case STRING:
                            value = dump.getStringProperty(key);
                            changedValue = dump.getChangedStringProperty(key);
                            break;
                        case BOOL:
                            value = String.valueOf(dump.getBoolProperty(key));
                            changedValue = dump.getChangedBoolProperty(key);
                            break;
                        case INT:
                            value = String.valueOf(dump.getIntProperty(key));
                            changedValue = dump.getChangedIntProperty(key);
                            break;
                    }
                    // Example line: "read/write\tINT\tsome.key = 3 => 5" for a writable integer
                    // property whose current value is 3 and whose changed value in the dump is 5.
                    result.append(access).append("\t").append(type).append("\t").append(key).append(" = ").append(value);
                    // A null changed value means the "=>" suffix is left off.
                    if (changedValue != null) {
                        result.append(" => ").append(changedValue);
                    }
                    result.append("\r\n");
                }
                output.line("<<properties-list,OK");
                output.line(result.toString());
            } catch (IOException e) {
                output.line("<<properties-list,FAIL,connection is closed\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "properties-list";
    }

    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<properties-list,Usage: properties-list [-l]\r\n");
        result.append("<<properties-list,list of properties which control Java ME runtime\r\n");
        result.append("<<properties-list, -l\tuse a long listing format (it may take a minute to execute this request)\r\n");
        return result.toString();
    }

}
