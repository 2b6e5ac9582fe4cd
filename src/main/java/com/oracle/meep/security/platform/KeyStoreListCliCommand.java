/*
 * Implements "ks-list". It echoes the command line, limits the argument count, and parses the
 * arguments with Helper.getListCommand. It then lists either the proxy connection certificates or
 * the keys of a client. Each KeyInfo is printed through its toString in brackets with a 1-based
 * index, between "<<ks-list:{" and "<<}", or as a single OK line when nothing is found.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.KeyInfo;
import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.ProxyHelper;
import com.oracle.meep.security.UsageException;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreListCliCommand implements Command {

    private List<String> foundArgs;
    private KeyStoreManager ksManager;
    private String client;

    public KeyStoreListCliCommand(ManagerProvider pm) {
        ksManager = pm.getKeyStoreManager();

    }



    @Override
    public void execute(String commandLine, String[] args, OutputWriter writer) {
        // The echo is written before any check, so it appears even when the command then fails.
        writer.line("<<ks-list:commandLine=" + commandLine);

        try {
            // Up to three words pass this check. With four or more, each word is echoed with its
            // index, followed by the help text.
            if (args.length > 3) {
                writer.line("<<ks-list,FAIL,invalid parameters\r\n");
                for (int i = 0; i < args.length; i++) {
                    writer.line("args[" + i + "]=" + args[i] + "\r\n");
                }
                writer.line(getHelpMessage());
                return;
            }
            final ProxyHelper.ListCmd listCmd = Helper.getListCommand(args);
            // The proxy flag takes priority; otherwise the keys of listCmd.client, as parsed, are
            // listed.
            final List<KeyInfo> ksInfos = listCmd.hasProxy
                    ? ksManager.listProxyConnectionCertificates() : ksManager.list(listCmd.client);
            if (ksInfos == null || ksInfos.isEmpty()) {
                writer.line("<<ks-list,OK,there is no key info found\r\n");
            } else {
                int i = 0;
                writer.line("<<ks-list:{");
                for (final KeyInfo info : ksInfos) {
                    // Each entry becomes one line, for example "<<ks-list[1]=[...]\r\n".
                    final StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    sb.append(info.toString());
                    sb.append("]");
                    sb.append("\r\n");
                    ++i;
                    writer.line("<<ks-list[" + i + "]=" + sb);
                }
                writer.line("<<}");
            }
        } catch (UsageException | IOException | UnsupportedOperationException e) {
            writer.line("<<ks-list,FAIL: " + e.getMessage() + "\r\n");
            Logger.getLogger(KeyStoreListCliCommand.class.getName()).
                    log(Level.SEVERE, null, e);
        }
    }

    @Override
    public String getCommandName() {
        return "ks-list";
    }

    @Override
    public String getHelpMessage() {
        return "<<ks-list, list the owner and validity period of each\r\n"
          +"           key in a ME keystore\r\n"
          +"<<ks-list,Usage: ks-list [ (-proxy | -client <name>) ]\r\n"
          +" Parameters: \r\n"
          +"       -proxy display certificate(s) installed for securing the proxy connection\r\n"
          +"       -client the name of the target security client\r\n";
    }
}
