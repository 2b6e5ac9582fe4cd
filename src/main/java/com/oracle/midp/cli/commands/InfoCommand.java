/*
 * Implements "ams-info": it resolves one suite from the single argument through CliHelper.getSuite
 * and writes lines for its jar size, version, name, vendor and download URL, then one numbered
 * line per MIDlet, ending with an OK line. A missing suite, a closed connection during lookup, or
 * a SuiteNotFoundException while reading details each ends with a FAIL line and a debug log entry.
 * The help text gives the argument as an index or a NAME|VENDOR pair.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CliHelper;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteNotFoundException;

import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Implements MIDlet information display command.
 */
public class InfoCommand implements Command {

    private static final Logger LOGGER = Logger.getLogger(InfoCommand.class);
    private SuiteManager suiteManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public InfoCommand(ManagerProvider managerProvider) {
        suiteManager = managerProvider.getSuiteManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // Exactly one argument must follow the command word.
        if (2 != params.length) {
            LOGGER.debug("missing parameters for ams-info command");
            writer.line("<<ams-info,FAIL,missing parameters. see help.\r\n");
            return;
        }

        Suite info;

        try {
            info = CliHelper.getSuite(suiteManager, params[1]);
        } catch (IOException e) {
            LOGGER.debug("ams-info: connection is closed");
            writer.line("<<ams-info,FAIL,connection is closed\r\n");
            return;
        }

        // A null result from the lookup means that no suite matched the argument.
        if (null == info) {
            LOGGER.debug("suite not found");
            writer.line("<<ams-info,FAIL,not found\r\n");
        } else {
            // Lines are written one at a time, so if SuiteNotFoundException is thrown after the
            // first write, the lines already written stay in the output ahead of the FAIL line.
            try {
                // Size and version come from the suite's "MIDlet-Jar-Size" and "MIDlet-Version"
                // attributes.
                writer.line("<<ams-info,SIZE="    + info.getAttributeValue("MIDlet-Jar-Size"));
                writer.line("<<ams-info,VERSION=" + info.getAttributeValue("MIDlet-Version"));
                writer.line("<<ams-info,NAME="    + info.getName());
                writer.line("<<ams-info,VENDOR="  + info.getVendor());
                writer.line("<<ams-info,URL="     + info.getDownloadUrl());

                // Each iterator entry is cast to String, and MIDlets are numbered from 1, so the
                // first one prints as "MIDlet-1=...".
                Iterator<?> iter = info.getMIDlets();
                int i = 0;
                while (iter.hasNext()) {
                    String midlet = (String) iter.next();
                    writer.line("<<ams-info,MIDlet-" + (i + 1) + "=" + midlet);
                    i++;
                }
                writer.line("<<ams-info,OK,success getting info\r\n");
            } catch (SuiteNotFoundException e) {
                LOGGER.debug("ams-info command can't find specified suite");
                writer.line("<<ams-info,FAIL,not found\r\n");
            }
        }
    }

    @Override
    public String getCommandName() {
        return "ams-info";
    }

    @Override
    public String getHelpMessage() {
        return "<<ams-info,Usage: ams-info <INDEX or NAME|VENDOR>\r\n" + 
               "<<ams-info,show information about specific midlet\r\n";
    }
}
