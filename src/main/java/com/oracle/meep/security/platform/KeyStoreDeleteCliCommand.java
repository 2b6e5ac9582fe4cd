/*
 * Implements "ks-delete". Helper.getDeleteCommand parses the words into a DeleteCmd. The command
 * then removes either a proxy connection certificate or one key, chosen by owner name or by
 * number, from the store of the given client. The reply is OK when the manager returns true,
 * otherwise FAIL; a FAIL line with a message is written when parsing or the manager throws.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.ProxyHelper;
import com.oracle.meep.security.UsageException;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreDeleteCliCommand implements Command {
    private KeyStoreManager ksManager;

    public KeyStoreDeleteCliCommand(ManagerProvider pm) {
        this.ksManager = pm.getKeyStoreManager();
    }

    @Override
    public void execute(String commandLine, String[] words, OutputWriter writer) {
        boolean ok = false;
        try {
            final ProxyHelper.DeleteCmd cmd = Helper.getDeleteCommand(words);
            // The proxy branch passes owner and number as parsed, without the owner/number check
            // below.
            if (cmd.hasProxy) {
                ok = ksManager.deleteProxyConnectionCertificate(cmd.owner, cmd.number);
            } else if ((cmd.owner != null && cmd.number != 0) || (cmd.owner == null
                    && cmd.number == 0)) {
                // exactly one of owner and number must be given
                ok = false;
            } else {
                // At this point exactly one selector is set, with 0 meaning no number. For
                // example, "-number 2" gives owner null and number 2, so delete(2, client) runs.
                if (cmd.owner != null) {
                    ok = ksManager.delete(cmd.owner, cmd.client);
                } else {
                    ok = ksManager.delete(cmd.number, cmd.client);
                }
            }
        } catch (UsageException | IOException | UnsupportedOperationException e) {
            writer.line("<<ks-delete,FAIL: " + e.getMessage() + "\r\n");
            Logger.getLogger(KeyStoreDeleteCliCommand.class.getName())
                    .log(Level.SEVERE, null, e);
            return;
        }
        // A false result, whether from the manager or from a rejected owner/number combination,
        // gives a bare FAIL.
        if (ok) {
            writer.line("<<ks-delete,OK\r\n");
        } else {
            writer.line("<<ks-delete,FAIL\r\n");
        }
    }

    @Override
    public String getCommandName() {
        return "ks-delete";
    }

    @Override
    public String getHelpMessage() {
        return "<<ks-delete,delete a key from a ME keystore \r\n" +
                "Usage: ks-delete (-owner <owner name> | -number <key number>) " +
                        "[ (-client <name> | -proxy) ]\r\n" +
                " Parameters: \r\n" +
                "       -proxy  drop the proxy connection security in the next session;\r\n" +
                "       -owner  name of the owner of a ME key;\r\n" +
                "       -number key number starting a 1 of a ME key\r\n" +
                "       -client the name of the target security client\r\n";
    }
}
