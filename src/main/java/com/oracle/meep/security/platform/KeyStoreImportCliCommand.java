/*
 * Implements "ks-import". Helper.getCommand parses the arguments into an ImportCmd, and
 * Helper.getPki turns the named keystore or certificate file into a PublicKeyInfoBase. The result
 * is stored either as a proxy connection certificate or as a key in the ME keystore. The reply is
 * OK or FAIL from the manager's result, or FAIL with a message when any step throws.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.ProxyHelper;
import com.oracle.meep.security.UsageException;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;
import com.sun.midp.publickeystore.PublicKeyInfoBase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreImportCliCommand implements Command {
    private KeyStoreManager ksManager;

    public KeyStoreImportCliCommand(ManagerProvider pm) {
        ksManager = pm.getKeyStoreManager();
    }

    @Override
    public void execute(String commandLine, String[] args, OutputWriter writer) {
        boolean ok = false;
        try {
            // Parsing comes first, so a usage error stops the command before any file is read.
            final ProxyHelper.ImportCmd cmd = Helper.getCommand(args);
            // getPki reports every problem as CertificateException, a GeneralSecurityException,
            // which the catch below handles.
            final PublicKeyInfoBase pki = Helper.getPki(cmd);
            // With -proxy the key info goes to the proxy connection store instead of the client
            // keystore.
            if (cmd.hasProxy) {
                ok = ksManager.importProxyConnectionCertificate(pki);
            } else {
                ok = ksManager.importKey(pki);
            }
        } catch (UsageException | IOException | GeneralSecurityException | UnsupportedOperationException e) {
            writer.line("<<ks-import,FAIL: " + e.getMessage() + "\r\n");
            Logger.getLogger(KeyStoreImportCliCommand.class.getName()).
                    log(Level.SEVERE, null, e);
            return;
        }
        // A false result from the manager gives a bare FAIL with no reason.
        if (ok) {
            writer.line("<<ks-import,OK\r\n");
        } else {
            writer.line("<<ks-import,FAIL\r\n");
        }
    }

    @Override
    public String getCommandName() {
        return "ks-import";
    }

    @Override
    public String getHelpMessage() {
        // The usage text lists the accepted source formats and when each password or alias is
        // needed.
        return "<<ks-import, import a public key from a JCE keystore into a ME keystore\r\n" +
                "Usage: ks-import [-keystore <filename>] [-storepass <password>] " +
                "[-keypass <password>] [-alias <key alias>]" +
                " [ (-client <name> | -proxy) ]\r\n" +
                " Parameters: \r\n" +
                "       -keystore   (optional) filename of the JCA keystore or file\r\n" +
                "                   the keystore file may be in the following formats: \r\n" +
                "                     jks|pkcs12|pem|der \r\n" +
                "       -storepass  (optional) password for the JCA keystore\r\n" +
                "                   This parameter is not required for the pem or der \r\n" +
                "                   forms of source file  \r\n" +
                "       -keypass    (optional) password for the private key in JCA or PKCS12 keystore\r\n" +
                "                   This parameter is not required if import public certificate only\r\n" +
                "       -alias      (optional) short string ID of a key in a JCA keystore\r\n" +
                "                   This parameter is not required for the pem or der \r\n" +
                "                   forms of source file \r\n" +
                "       -client     the name of the target security client\r\n" +
                "       -proxy      enforce the proxy connection security (TLS 1.2)\r\n" +
                "                   with the given certificate, starting from the next session\r\n";
    }
}
