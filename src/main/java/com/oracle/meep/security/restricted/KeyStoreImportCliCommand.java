/*
 * Handles the ks-import CLI command. execute parses the arguments with Helper, loads the named JCA
 * keystore file, and builds a restricted public-key record from the certificate stored under the
 * alias. It hands that record to the keystore manager taken from the provider at construction. The
 * outcome is written as one <<ks-import line: OK, FAIL, or FAIL with the exception message.
 */
package com.oracle.meep.security.restricted;

import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.ProxyHelper;
import com.oracle.meep.security.UsageException;
import com.oracle.midp.cli.OutputWriter;
import com.oracle.midp.cli.commands.Command;
import com.oracle.swm.ManagerProvider;
import com.sun.midp.publickeystore.PublicKeyInfoRestricted;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreImportCliCommand implements Command {
    private KeyStoreManager ksManager;

    public KeyStoreImportCliCommand(ManagerProvider pMgr) {
        this.ksManager = pMgr.getKeyStoreManager();
    }

    public void execute(String command, String[] args, OutputWriter outputWriter) {
        ProxyHelper.ImportCmd ic;
        PublicKeyInfoRestricted key;
        boolean rc = false;

        try {
            ic = Helper.getCommand(args);
            // Helper loads the file as a keystore of the platform default type, with no password
            // if storepass is null. It reads the X.509 certificate for the alias, takes the
            // subject DN as owner along with the validity dates, and prepares an RSA or DSA key.
            // The literal "empty" is passed as the key password, not a value from the arguments.
            key = Helper.importKeyFromJcaKeystore(ic.jcaKeystoreFilename,
                    ic.keystorePassword, ic.alias, "empty");
            rc = ksManager.importKey(key);
        } catch (UsageException | IOException | GeneralSecurityException ex) {
            outputWriter.line("<<ks-import,FAIL: " + ex.getMessage() + "\r\n");
            Logger.getLogger(KeyStoreImportCliCommand.class.getName()).
                    log(Level.SEVERE, null, ex);
            return;
        }

        // A false return from the manager, with no exception, produces a bare FAIL.
        if (rc) {
            outputWriter.line("<<ks-import,OK" + "\r\n");
        } else {
            outputWriter.line("<<ks-import,FAIL" + "\r\n");
        }
    }

    public String getCommandName() {
        return "ks-import";
    }

    public String getHelpMessage() {
        StringBuilder sb =  new StringBuilder();
        sb.append("<<ks-import, " +
                  "import a public key from a JCE keystore into a ME keystore\r\n");
        sb.append("Usage: ks-import " +
                  "[-keystore <filename>] [-storepass <password>] " +
                  "[-keypass <password>] [-alias <key alias>]\r\n");
        sb.append(" Parameters: \r\n");
        sb.append("       -keystore   " +
                  "(optional) filename of the JCA keystore or file\r\n" +
                  "                   " +
                  "the keystore file may be in the following formats: \r\n" +
                  "                   " +
                  "  jks|pkcs12|pem|der \r\n");
        sb.append("       -storepass  " +
                  "(optional) password for the JCA keystore\r\n" +
                  "                   " +
                  "This parameter is not required for the pem or der \r\n" +
                  "                   " +
                  "forms of source file  \r\n");
        sb.append("       -keypass    " +
                  "(optional) password for the private key in JCA or PKCS12 keystore\r\n" +
                  "                   " +
                  "This parameter is not required if import public certificate only\r\n");
        sb.append("       -alias      " +
                  "(optional) short string ID of a key in a JCA keystore\r\n" +
                  "                   " +
                  "This parameter is not required for the pem or der \r\n" +
                  "                   " +
                  "forms of source file \r\n");
        return sb.toString();
    }
}
