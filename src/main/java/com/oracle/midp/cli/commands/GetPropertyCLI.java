package com.oracle.midp.cli.commands;

import com.oracle.configuration.Property;
import com.oracle.configuration.PropertyImpl;
import com.oracle.configuration.SettingsManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

/**
 * Retrieves a settings property.
 */
public class GetPropertyCLI implements Command {
    private static final String INFO = "-i";
    private final SettingsManager settings;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public GetPropertyCLI(ManagerProvider managerProvider) {
        settings = managerProvider.getSettingsManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        if (params.length < 2 || params.length > 3) {
            writer.line("<<get-property,FAIL,invalid parameters");
            writer.line(getHelpMessage());
            return;
        }

        String key = params[1];

        try {
            Property property = settings.getProperty(key);

            StringBuilder builder = new StringBuilder();

            if (params.length == 3) {
                if (INFO.equals(params[2])) {
                    builder.append("<<get-property,OK,\r\n")
                           .append(property.isReadonly() ? "readonly" : "read/write")
                           .append("\t")
                           .append(PropertyImpl.getPropertyType(property.getType()))
                           .append("\t")
                           .append(params[1])
                           .append(" = ")
                           .append(property.getValue());
                    if (property.getChangedValue() != null) {
                        builder.append(" => ")
                               .append(property.getChangedValue());
                    }
                } else {
                    builder.append("<<get-property,FAIL,illegal argument [")
                           .append(params[2]).append("]\r\n")
                           .append(getHelpMessage());
                }
            } else {
                builder.append("<<get-property,OK,")
                       .append(key)
                       .append(" = ")
                       .append(property.getValue());
                if (property.getChangedValue() != null) {
                    builder.append(" => ").append(property.getChangedValue());
                }
            }
            builder.append("\r\n");
            writer.line(builder.toString());
        } catch (IllegalArgumentException iae) {
            writer.line("<<get-property,FAIL,illegal argument ["+ params[1] +"]");
            writer.line(getHelpMessage());
        } catch (IOException e) {
            writer.line("<<get-property,FAIL,connection is closed\r\n");
        }
    }

    @Override
    public String getCommandName() {
        return "get-property";
    }

    @Override
    public String getHelpMessage() {
      return "<<get-property,Usage: get-property name [-i]\r\n"+
             "<<get-property,shows value of string property 'name'\r\n" +
             "<<get-property, -i\tdisplay property info\r\n";
    }

    private boolean checkPropertyName(String key) {
        for (byte b = 1; b < 32; b++) {
            if (b == '\n' || b == '\r' || b == '\t' || b == '\u000B' || b == '\f') {
                continue;
            }
            if (key.indexOf((char) b) != -1) {
                return false;
            }
        }
        return true;
    }
}
