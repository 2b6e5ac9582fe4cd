/*
 * Reinstalls an installed suite from its recorded download URL for the ams-update CLI command.
 * execute checks the optional auth argument and resolves the suite from args[1] through CliHelper.
 * It then reads the suite's download URL and hands it, with the credentials, to the CliInstaller
 * built in the constructor. Each early exit writes one line prefixed "<<ams-update," with FAIL or
 * ERROR.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.CliHelper;
import com.oracle.midp.cli.CliInstaller;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteNotFoundException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *   ams-update
 *   
 *   update one specified midlet
 *   Options:
 *   ams-update <INDEX or NAME|VENDOR> [auth=username[:password]]
 */
public class UpdateCommand implements Command {

    
	private static final Logger LOGGER = Logger.getLogger(UpdateCommand.class); 
    private SuiteManager suiteManager;
    private CliInstaller installer;

    public UpdateCommand(ManagerProvider managerProvider) {
        this.suiteManager = managerProvider.getSuiteManager();
        installer = new CliInstaller(managerProvider);
    }
    
    @Override
    public void execute(String cmd, String[] args, OutputWriter output) {
        Suite suite;
        String auth = null;
        // args[0] is the command word, so the suite identifier in args[1] is the minimum required.
        if (2 > args.length) {
            output.line("<<ams-update,FAIL,missing parameters. see help.\r\n");
            return;
        }

        boolean duplicateParamFound = false;
        int i;
        // 'ams-update <id> [auth=user:pass]'
        for (i = 2; i < args.length; ++i) {
            // The prefix check is case-insensitive and needs only "auth" plus an '='; for example
            // "Auth=bob:pw" is accepted and yields the credentials "bob:pw".
            if (!args[i].toLowerCase().startsWith("auth") || args[i].indexOf('=') == -1) {
                LOGGER.debug("ams-update: unexpected command argument " + args[i]);
                output.line("<<ams-update,ERROR,unknown parameter: '" + args[i] + "'. see help.\r\n");
                return;
            }
            if (null == auth) {
                // Everything after the first '=' is kept, so a password may itself contain '='.
                auth = args[i].substring(args[i].indexOf('=') + 1);
            } else {
                duplicateParamFound = true;
                // Leaving the loop here keeps i on the second auth argument so the report below
                // can name it; later arguments are not examined.
                break;
            }
        }

        if (duplicateParamFound) {// args[i] is the repeated auth parameter
            LOGGER.debug("ams-update: duplicate argument " + args[i]);

            output.line("<<ams-update,ERROR,duplicate parameter: '" + args[i] + "'. see help.\r\n");
            return;
        }

        try {
            suite = CliHelper.getSuite(suiteManager, args[1]);
        } catch (IOException e) {
            LOGGER.debug("ams-update: connection is closed");
            output.line("<<ams-update,FAIL,connection is closed\r\n");
            return;
        }

        if (null == suite) {
            output.line("<<ams-update,FAIL,not found\r\n");
            return;
        }

        try {
            // A suite with no download URL cannot be updated, so the installer is never called for
            // it.
            String url = suite.getDownloadUrl();
            if (url == null) {
                LOGGER.debug("ams-update: can't perform update. Download url is not specified");
                output.line("<<ams-update,ERROR,Can't update suite " + args[1] + " (" + suite.getName() + "|"
                        + suite.getVendor() + "): download url is not specified.\r\n");
                return;
            }
            LOGGER.debug("ams-update: starting update:" + url);            
            // true and auth are passed straight through to the installer; a null auth means no
            // auth argument was given.
            installer.installMidlet(url, output, true, auth);
        } catch (SuiteNotFoundException e) {
            LOGGER.debug("ams-update: suite not found");
            output.line("<<ams-update,FAIL,not found\r\n");
        }
    }

    @Override
    public String getCommandName() {
        return "ams-update";
    }

    @Override
    public String getHelpMessage() {
           return "<<ams-update,Usage: ams-update <INDEX or NAME|VENDOR> [auth=username[:password]]\r\n" +
                  "<<ams-update,update specific midlet to newest version\r\n" +
                  "<<ams-update,optional parameters:\r\n"+
                  "<<ams-update,auth=user:pass - credentials for accessing jad\\jar server.\r\n";
     
    }
}
