/*
 * Implements "ks-clients", which asks the KeyStoreManager for its security client names and writes
 * them as numbered reply lines between "<<ks-clients:{" and "<<}". If there are none, it writes a
 * single OK line saying so.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.KeyStoreManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreClientsCliCommand implements Command {
    private KeyStoreManager ksManager;
    public KeyStoreClientsCliCommand(ManagerProvider pm) {
        ksManager = pm.getKeyStoreManager();
    }

    @Override
    public void execute(String commandLine, String[] words, OutputWriter writer) {
        try {
            // Any word after the command name is rejected. Each word is echoed with its index,
            // followed by the help text.
            if (words.length > 1) {
                writer.line("<<ks-clients,FAIL,invalid parameters\r\n");
                for (int i = 0; i < words.length; i++) {
                    writer.line("args[" + i + "]=" + words[i] + "\r\n");
                }
                writer.line(getHelpMessage());
                return;
            }

            final List<String> ksInfos = ksManager.clients();

            if (ksInfos == null || ksInfos.isEmpty()) {
                writer.line("<<ks-clients,OK,there is no key info found\r\n");
            } else {
                // Numbering is 1-based; for example, two clients give "<<ks-clients[1]=..." and
                // "<<ks-clients[2]=...".
                int i = 0;
                writer.line("<<ks-clients:{");
                for (final String info : ksInfos) {
                    ++i;
                    writer.line("<<ks-clients[" + i + "]=" + info);
                }
                writer.line("<<}");
            }
        } catch (IOException e) {
            writer.line("<<ks-clients,FAIL: " + e.getMessage() + "\r\n");
            Logger.getLogger(KeyStoreClientsCliCommand.class.getName())
                    .log(Level.SEVERE, null, e);
        }
    }

    @Override
    public String getCommandName() {
        return "ks-clients";
    }

    @Override
    public String getHelpMessage() {
        return "<<ks-clients, list the clients defined in the system\r\n" +
                "<<ks-clients,Usage: ks-clients \r\n";

    }
}
