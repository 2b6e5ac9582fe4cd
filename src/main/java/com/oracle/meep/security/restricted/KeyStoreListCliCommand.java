/*
 * Handles the ks-list CLI command. execute asks the keystore manager for its key list and prints
 * it as a braced block, one numbered line per key built from KeyInfo.toString(). Bad arguments, an
 * empty result and I/O errors each end with a single status line instead.
 */
package com.oracle.meep.security.restricted;

import com.oracle.meep.security.KeyInfo;
import com.oracle.meep.security.KeyStoreManager;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;
import java.util.List;

public class KeyStoreListCliCommand implements Command {
    private KeyStoreManager ksManager;

    public KeyStoreListCliCommand(ManagerProvider pMgr) {
        this.ksManager = pMgr.getKeyStoreManager();
    }

    public void execute(String command, String[] args, OutputWriter outputWriter) {
        List<KeyInfo> list = null;

        try {
            // At most one argument is accepted. With two or more, the FAIL line is followed by
            // each argument with its index, then the help text.
            if (args.length > 1) {
                outputWriter.line("<<ks-list,FAIL," +
                                  "invalid parameters\r\n");
                for (int i = 0; i < args.length; i++) {
                    outputWriter.line("args[" + i + "]=" + args[i] + "\r\n");
                }
                outputWriter.line(getHelpMessage());
                return;
            }
        
            list = ksManager.list();

            // A null or empty list counts as success, not failure.
            if (list == null || list.isEmpty()) {
                outputWriter.line("<<ks-list,OK,there is no key info found\r\n");
                return;
            }
        } catch (IOException ex) {
            // Unlike ks-delete and ks-import, the exception message is not shown here.
            outputWriter.line("<<ks-list,FAIL" + "\r\n");
            return;
        }

        outputWriter.line("<<ks-list:{");
        // Numbering starts at 1, so two keys print <<ks-list[1]=[...] and <<ks-list[2]=[...]
        // between the opening and closing lines.
        int index = 0;
        for (KeyInfo i : list) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(i.toString());
            sb.append("]");
            sb.append("\r\n");
            index++;
            outputWriter.line("<<ks-list[" + index + "]=" + sb);
        }
        outputWriter.line("<<}");
    }


    public String getCommandName() {
        return "ks-list";
    }

    public String getHelpMessage() {
        StringBuilder sb =  new StringBuilder();
        sb.append("<<ks-list, list the owner and validity period of each\r\n" +
                  "           key in a ME keystore\r\n");
        sb.append("<<ks-list,Usage: ks-list" + " \r\n");
        return sb.toString();
    }
}
