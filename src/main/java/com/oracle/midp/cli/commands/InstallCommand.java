/*
 * Implements "ams-install": it takes a URL as the first argument, then an optional "auth=..."
 * credential and a "hostdownload" flag in any order, and hands them to a CliInstaller built from
 * the ManagerProvider. A missing URL gives a FAIL line, while an unknown or repeated option gives
 * an ERROR line; in every one of these cases the installer is not called.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CliInstaller;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;

import org.apache.log4j.Logger;

/**
 * Implements MIDlet installation command.
 */
public class InstallCommand implements Command {

    private static final Logger LOGGER = Logger.getLogger(InstallCommand.class);

    private CliInstaller installer;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public InstallCommand(ManagerProvider managerProvider) {
       installer = new CliInstaller(managerProvider);
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // The URL is required, so params must hold at least the command word and the URL.
        if (params.length < 2) {
            writer.line("<<ams-install,FAIL,missing parameters. see help.\r\n");
            LOGGER.debug("cannot install midlet, missing parameters");
        } else {
            // first parameter is url
            String url = params[1];
            String credentials = null;
            boolean hostDownload = false;

            // additional parameters
            boolean duplicateParameter = false;
            int index = 2;
            while (index < params.length) {
                // authentication
                if (params[index].toLowerCase().startsWith("auth") && params[index].indexOf('=') != -1) {
                    // A second auth option breaks out of the loop before index is incremented, so
                    // index still points at the repeated option.
                    if (credentials != null) {
                        duplicateParameter = true;
                        break;
                    }

                    credentials = params[index].substring(params[index].indexOf('=') + 1);
                } else if (params[index].toLowerCase().equals("hostdownload")) {
                    if (hostDownload) {
                        duplicateParameter = true;
                        break;
                    }

                    hostDownload = true;
                } else {
                    LOGGER.debug("Unexpected command argument " + params[index]);
                    writer.line("<<ams-install,ERROR,unknown parameter: '" + params[index] + "'. see help.\r\n");
                    return;
                }

                index++;
            }

            // index is the position of the repeated option here; for example, "ams-install u
            // auth=a auth=b" reports 'auth=b'.
            if (duplicateParameter) {
                LOGGER.debug("Duplicate argument " + params[index]);
                writer.line("<<ams-install,ERROR,duplicate parameter: '" + params[index] + "'. see help.\r\n");
                return;
            }

            // When the options are absent, credentials stay null and hostDownload stays false.
            installer.installMidlet(url, writer, false, credentials, hostDownload, false);
        }
    }

    @Override
    public String getCommandName() {
        return "ams-install";
    }

    @Override
    public String getHelpMessage() {
        return  "<<ams-install,Usage: ams-install <URL> [auth=user:pass] [hostdownload]\r\n" +
                "<<ams-install,install a midlet from given URL.\r\n" +
                "<<ams-install,optional parameters:\r\n" +
                "<<ams-install,auth=user:pass - credentials for accessing jad\\jar server.\r\n" +
                "<<ams-install,hostdownload - install midlet using download on the host. For jar only. \r\n";
    }
}
