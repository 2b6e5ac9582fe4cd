/*
 * Handles the net-set console command, which writes one network setting. It turns a short name
 * such as ssid, pref or pdp_authtype into a full settings key and asks the settings manager for
 * that key's type. It then stores the raw text value converted to that type: string, boolean or
 * integer. The reply is one line: OK with the key and stored value, or FAIL with the reason and
 * the usage text. Nothing is written when the type falls to the default branch or the value fails
 * to parse.
 */
package com.oracle.midp.cli.commands;

import com.oracle.configuration.SettingsManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

/**
 * A command that implements net-set command
 */
public class NetSetCommand implements Command {

    private final SettingsManager settings;

    public NetSetCommand(ManagerProvider mprovider) {
        this.settings = mprovider.getSettingsManager();
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#execute(java.lang.String, java.lang.String[],
     *                                                   com.oracle.midp.cli.OutputWriter)
     */
    @Override
    public void execute(String inputLine, String[] inputTokens,
                        OutputWriter output) {
        // Requires exactly the command word, a short name and a value, e.g. "net-set pref 2"; a
        // value containing spaces is split into extra tokens and rejected here.
        if (inputTokens.length != 3) {
            output.line("<<net-set,FAIL,invalid parameters.");
            output.line(getHelpMessage());
            return;
        }
        try {
            StringBuilder result = new StringBuilder("<<net-set,OK,");
            // Short names map to full keys. ssid and passwd go under "system.wlan.ap.", pref under
            // "system.network.", and any other name under "system.network.pdp." without its "pdp_".
            // For example, "pdp_authtype" becomes "system.network.pdp.authtype".
            String prefix = "system.network.";
            if (inputTokens[1].equals("ssid") || inputTokens[1].equals("passwd")) {
                prefix = "system.wlan.ap.";
                // The full key is written back into inputTokens[1], so the later success and error
                // messages show it instead of the short name the user typed.
                inputTokens[1] = prefix + inputTokens[1];
            } else {
                if (inputTokens[1].equals("pref")) {
                    inputTokens[1] = prefix + inputTokens[1];
                } else {
                    // replaceFirst strips "pdp_" only at the start, so a name without it also maps
                    // here, e.g. "apn" becomes "system.network.pdp.apn".
                    inputTokens[1] = "system.network.pdp." + inputTokens[1].replaceFirst("^pdp_", "");
                }
            }
            // The key's stored type decides how the value text is parsed; any type not handled
            // below produces the illegal-first-argument message.
            switch (settings.getPropertyType(inputTokens[1])) {
                case STRING:
                    settings.setStringProperty(inputTokens[1], inputTokens[2]);
                    result.append(inputTokens[1]).append(" = ").append(
                                inputTokens[2]);
                    break;
                case BOOL:
                    // Boolean.valueOf never throws: any text other than a case-insensitive "true",
                    // such as "1" or "yes", is stored as false.
                    settings.setBoolProperty(inputTokens[1], Boolean.valueOf(inputTokens[2]));
                    result.append(inputTokens[1]).append(" = ").append(
                                Boolean.valueOf(inputTokens[2]));
                    break;
                case INT:
                    // Text such as "two" makes Integer.valueOf throw NumberFormatException. That
                    // handler must stay ahead of the IllegalArgumentException handler because it
                    // is a subclass, and it gives the illegal-value message.
                    settings.setIntProperty(inputTokens[1], Integer.valueOf(inputTokens[2]));
                    result.append(inputTokens[1]).append(" = ").append(
                                Integer.valueOf(inputTokens[2]));
                    break;
                default:
                    result =
                        new StringBuilder("<<net-set,FAIL,illegal first argument [").append(
                                    inputTokens[1]).append("].\r\n").append(getHelpMessage());
                    break;
            }
            // The success cases and the default case all reach this single output call; any
            // exception skips it.
            output.line(result.toString());
        } catch (NumberFormatException e) {
            output.line("<<net-set,FAIL,illegal value [" + inputTokens[2]
                    + "].\r\n" + getHelpMessage());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised by the type lookup or a setter does not say
            // whether the key or the value was at fault, so both are echoed.
            output.line("<<net-set,FAIL,illegal argument [" + inputTokens[1]
                    + "] or [" + inputTokens[2] + "].\r\n"
                    + getHelpMessage());
        } catch (IOException e) {
            output.line("<<net-set,FAIL,connection is closed\r\n");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getCommandName()
     */
    @Override
    public String getCommandName() {
        return "net-set";
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.midp.cli.commands.Command#getHelpMessage()
     */
    @Override
    public String getHelpMessage() {
        StringBuilder result = new StringBuilder();
        result.append("<<net-set ssid <SSID>: ");
        result.append("set SSID value for WIFI access\r\n");
        result.append("<<net-set passwd <PASSWD>: ");
        result.append("set password for WIFI access\r\n");
        result.append("<<net-set pref <0|1|2|3|4|5>: ");
        result.append("set network mode preference\r\n");
        result.append("               0:AUTO, 1:NO OP, 2:WLAN Only, 3:GSM/WCDMA only,\r\n");
        result.append("               4:WCDMA only, 5:GSM/WCDMA/WLAN\r\n");
        result.append("<<net-set apn <APN>: ");
        result.append("set APN\r\n");
        result.append("<<net-set pdp_authtype <0|1|2>: ");
        result.append("set APN's auth type\r\n");
        result.append("               0:NONE, 1:PAP, 2:CHAP\r\n");
        result.append("<<net-set pdp_username <USERNAME>: ");
        result.append("set pdp username\r\n");
        result.append("<<net-set pdp_password <PASSWORD>: ");
        result.append("set pdp password\r\n");
        return result.toString();
    }

}
