/*
 * Handles the ks-delete CLI command. execute parses the arguments with Helper's delete-command
 * parser and checks that exactly one selector is present. It then asks the keystore manager, taken
 * from the provider at construction, to delete by owner or by key number, and writes one
 * <<ks-delete line: OK, FAIL, or FAIL with an exception message.
 */
package com.oracle.meep.security.restricted;

import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.ProxyHelper;
import com.oracle.meep.security.UsageException;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreDeleteCliCommand implements Command {
    private KeyStoreManager ksManager;

    private List<String> foundArgs = new ArrayList<String>();
    private String owner;
    private int keyNumber;

    public KeyStoreDeleteCliCommand(ManagerProvider pMgr) {
        this.ksManager = pMgr.getKeyStoreManager();
    }

    public void execute(String command, String[] args, OutputWriter outputWriter) {
        ProxyHelper.DeleteCmd dc;
        boolean rc = false;

        try {
            dc = Helper.getDeleteCommand(args);

            // exactly one of owner and number must be given
            if ((dc.owner != null && dc.number != 0) ||
                (dc.owner == null && dc.number == 0)) {
                // A number of 0 counts as absent. So owner "A" with number 2 fails here, and so
                // does giving neither, without the manager being called.
                rc = false;
            } else {
                // Either selector goes to the manager together with the client from the parsed
                // command.
                if (dc.owner != null) {
                    rc = ksManager.delete(dc.owner, dc.client);
                } else {
                    rc = ksManager.delete(dc.number, dc.client);
                }
            }
        } catch (UsageException | IOException ex) {
            // Parse errors and manager I/O errors end the command here, with their message
            // appended to FAIL, so the plain OK/FAIL line below is not written.
            outputWriter.line("<<ks-delete,FAIL: " + ex.getMessage() + "\r\n");
            Logger.getLogger(KeyStoreDeleteCliCommand.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        if (rc) {
            outputWriter.line("<<ks-delete,OK" + "\r\n");
        } else {
            outputWriter.line("<<ks-delete,FAIL" + "\r\n");
        }
    }


    public String getCommandName() {
        return "ks-delete";
    }

    public String getHelpMessage() {
        StringBuilder sb =  new StringBuilder();
        sb.append("<<ks-delete," +
                  "delete a key from a ME keystore \r\n");
        sb.append("Usage: ks-delete " +
                  "(-owner <owner name> | -number <key number>)\r\n");
        sb.append(" Parameters: \r\n");
        sb.append("       -owner  " +
                  "name of the owner of a ME key;\r\n");
        sb.append("       -number " +
                  "key number starting a 1 of a ME key\r\n");
        return sb.toString();
    }
}
