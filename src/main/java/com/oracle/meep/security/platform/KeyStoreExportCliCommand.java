/*
 * Implements "ks-export" by joining every argument into one string for KeyStoreManager.exportKey,
 * which does the parsing and the export, and reporting OK or FAIL from its boolean result.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.KeyStoreManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;

public class KeyStoreExportCliCommand implements Command {
    private KeyStoreManager ksManager;

    public KeyStoreExportCliCommand(ManagerProvider pm) {
        this.ksManager = pm.getKeyStoreManager();
    }

    @Override
    public void execute(String command, String[] args, OutputWriter writer) {
        final StringBuilder sb = new StringBuilder();
        // Each argument is followed by a space, so the string ends with one; for example,
        // {"-number", "1"} becomes "-number 1 ".
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]).append(" ");
        }
        // No exception is caught here, so anything exportKey throws reaches the caller.
        final boolean ok = ksManager.exportKey(sb.toString());

        if (ok) {
            writer.line("<<ks-export,OK\r\n");
        } else {
            writer.line("<<ks-export,FAIL\r\n");
        }        
    }

    @Override
    public String getCommandName() {
        return "ks-export";
    }

    @Override
    public String getHelpMessage() {
        return "<<ks-export,Export a key from a device keystore by index \r\n" +
                "Usage: ks-export -number <key number> -out <full file name to save the key> " +
                " [-client <name>]\r\n" +
                " Parameters: \r\n" +
                "       -number key number starting a 1 of a ME key\r\n" +
                "       -out name of the output file\r\n" +
                "       -client the name of the target security client\r\n";
    }

}
