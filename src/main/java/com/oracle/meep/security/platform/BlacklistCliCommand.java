/*
 * Handles the "blacklist" console command, which marks either a security client or an application,
 * given by name and vendor, as blacklisted through the BlacklistManager taken from the manager
 * provider. execute checks the word count and picks a branch from the second word. It then
 * validates the parameter, calls the manager and writes one "<<blacklist,OK" or
 * "<<blacklist,FAIL,..." reply line to the writer. Exceptions from the manager become reply lines
 * instead of propagating to the caller.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.BlacklistManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.midp.swm.ManagerFactory;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;

public class BlacklistCliCommand implements Command {

    /**
     * Command name, also used to build the second usage line of the help text.
     */
    public static final String COMMAND = "blacklist";
    private static final String CLIENT = "-client";
    private static final String APP = "-app";
    /**
     * Shared reply for any malformed input; it ends with CRLF like the other replies.
     */
    private static final String FAIL_INVALID_PARAMS = "<<blacklist,FAIL,invalid parameters\r\n";
    private final BlacklistManager blacklistManager;

    public BlacklistCliCommand(ManagerProvider pm) {
        // The provider is cast to ManagerFactory, so a provider of any other type fails here with
        // a ClassCastException while the command is being built.
        blacklistManager = ((ManagerFactory) pm).getBlacklistManager();
    }

    @Override
    public void execute(String commandLine, String[] words, OutputWriter writer) {
        // words[1] is the type flag and words[2] the first parameter, so fewer than three words is
        // rejected at once; for example "blacklist -client" gives two words and gets the
        // invalid-parameters reply.
        if (words.length > 2) {
            String blacklistType = words[1];
            switch (blacklistType) {
                case CLIENT:
                    // Only words[2] is used for a client; any later words are ignored.
                    String clientName = words[2].trim();
                    // a client name must start with a letter and contain only letters and digits
                    boolean ok = !clientName.isEmpty() && Character.isAlphabetic(clientName.charAt(0));
                    // The loop stops at the first bad character because ok is part of the loop
                    // condition. For example, "app1" passes, "1app" fails the first-character test
                    // and "my-app" fails at '-'. Character.isAlphabetic and isDigit also accept
                    // non-ASCII letters and digits.
                    for (int i = 1; ok && i < clientName.length(); i++) {
                        final char c = clientName.charAt(i);
                        ok = Character.isAlphabetic(c) || Character.isDigit(c);
                    }
                    if (ok) {
                        try {
                            blacklistManager.blacklistClient(clientName);
                            writer.line("<<blacklist,OK\r\n");
                        } catch (IllegalArgumentException ae) {
                            writer.line("<<blacklist,FAIL,invalid argument [" + clientName + "]\r\n");
                        } catch (IOException ie) {
                            writer.line("<<blacklist,FAIL,connection is closed\r\n");
                        } catch (Exception e) {
                            // Any other failure is reported with the exception message alone.
                            writer.line("<<blacklist,FAIL," + e.getMessage());
                        }
                    } else {
                        writer.line(FAIL_INVALID_PARAMS);
                    }
                    break;
                case APP:
                    // the app parameter has the form NAME|VENDOR and may contain spaces
                    String param = commandLine.substring(commandLine.indexOf(APP) + blacklistType.length() + 1).trim();
                    int sepIdx = param.indexOf('|');
                    // sepIdx must be above 0, so a '|' at the start or no '|' at all is rejected.
                    // Only the first '|' splits; "Name|Ven|dor" gives the vendor "Ven|dor".
                    if (sepIdx > 0) {
                        String appName = param.substring(0, sepIdx);
                        String appVendor = param.substring(sepIdx + 1);
                        // The vendor is empty when '|' is the last character, for example "Name|".
                        if (!appName.isEmpty() && !appVendor.isEmpty()) {
                            try {
                                blacklistManager.blacklistApp(appName, appVendor);
                                writer.line("<<blacklist,OK\r\n");
                            } catch (IllegalArgumentException ae) {
                                writer.line("<<blacklist,FAIL,invalid argument [" + appName + "] or [" + appVendor + "].\r\n");
                            } catch (IOException ie) {
                                writer.line("<<blacklist,FAIL,connection is closed\r\n");
                            } catch (Exception e) {
                                writer.line("<<blacklist,FAIL," + e.getMessage());
                            }
                        } else {
                            writer.line(FAIL_INVALID_PARAMS);
                        }
                    } else {
                        writer.line(FAIL_INVALID_PARAMS);
                    }
                    break;
                // Any type flag other than -client or -app is rejected.
                default:
                    writer.line(FAIL_INVALID_PARAMS);
                    break;
            }
        } else {
            writer.line(FAIL_INVALID_PARAMS);

        }
    }

    @Override
    public String getCommandName() {
        // Same text as COMMAND.
        return "blacklist";
    }

    @Override
    public String getHelpMessage() {
        return "<<blacklist " + CLIENT + " <NAME>\r\n"
                + "<<" + COMMAND + " " + APP + " <NAME|VENDOR>\r\n";
    }

}
