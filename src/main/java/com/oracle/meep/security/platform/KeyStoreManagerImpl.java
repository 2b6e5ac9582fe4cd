/*
 * Carries out key store operations (importing, listing, deleting and exporting certificates and
 * keys, and listing clients) by building a command object for each request. The command is sent
 * through the router together with a fresh ResponseWaiter, and the calling thread blocks until the
 * reply command arrives. Public overloads funnel into one private helper per operation; the
 * proxy-connection variants set isProxyCertificate on the command before sending it. Each helper
 * turns the reply's status and errorType into a return value or an exception. The router given to
 * the constructor is the only state shared between calls, and the inner PkiListener forwards
 * command statuses and connection closure to a KeyStoreStatusListener.
 */
package com.oracle.meep.security.platform;

import com.oracle.meep.security.KeyInfo;
import com.oracle.meep.security.KeyStoreClientsCommand;
import com.oracle.meep.security.KeyStoreCommand;
import com.oracle.meep.security.KeyStoreDeleteCommand;
import com.oracle.meep.security.KeyStoreExportCommand;
import com.oracle.meep.security.KeyStoreImportCommand;
import com.oracle.meep.security.KeyStoreListCommand;
import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.KeyStoreStatusListener;
import com.oracle.meep.security.ProxyHelper;
import com.oracle.meep.security.UsageException;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ProxyCommandListener;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.publickeystore.PublicKeyInfo;
import com.sun.midp.publickeystore.PublicKeyInfoBase;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class KeyStoreManagerImpl implements KeyStoreManager {

    private static final Logger LOGGER = Logger.getLogger(KeyStoreManagerImpl.class);
    /**
     * Set once by the constructor; every operation sends its command through this router and
     * passes it a new waiter, so no reply state is shared between calls.
     */
    private ProxyCommandRouter router;

    @Override
    public boolean importKey(String args) throws IllegalArgumentException, IOException, CertificateException {
        // Splits on single whitespace characters, so two spaces in a row produce an empty token in
        // the array that Helper.getCommand parses.
        String[] cInfo = args.split("\\s");
        try {

            ProxyHelper.ImportCmd iCmd = Helper.getCommand(cInfo);
            PublicKeyInfoBase pki = Helper.getPki(iCmd);
            // The parsed hasProxy flag chooses the import target: a proxy connection certificate
            // or an ordinary key. Both paths end in the private importKey(KeyStoreImportCommand).
            return iCmd.hasProxy ? importProxyConnectionCertificate(pki) : importKey(pki);

        } catch (UsageException ex) {
            LOGGER.error("KS: importKey, Wrong parameters\r\n");
            // Parsing errors are rethrown as IllegalArgumentException with the same message, so
            // callers only see the exceptions this method declares.
            throw new IllegalArgumentException(ex.getMessage());
        } catch (IOException ex) {
            LOGGER.error("KS: importKey, IOException:" + ex.getMessage() + "\r\n");
            throw ex;
        } catch (CertificateException ex) {
            LOGGER.error("KS: importKey, CertificateException:" + ex.getMessage() + "\r\n");
            throw ex;
        } catch (UnsupportedOperationException ex) {
            LOGGER.error("KS: importKey, UnsupportedOperationException:" + ex.getMessage() + "\r\n");
            // An unsupported operation is also reported to callers as IllegalArgumentException
            // rather than passed through unchanged.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    @Override
    public boolean importKey(PublicKeyInfo pki) throws IOException, CertificateException {
        return importKey(new KeyStoreImportCommand(pki));
    }

    @Override
    public boolean importProxyConnectionCertificate(PublicKeyInfo pki) throws IOException, CertificateException, UnsupportedOperationException {
        KeyStoreImportCommand cmd = new KeyStoreImportCommand(pki);
        // The flag is set after construction, so the same send-and-map logic serves both ordinary
        // and proxy certificate imports.
        cmd.isProxyCertificate = true;
        return importKey(cmd);
    }

    /**
     * Returns true only on STATUS_OK. It returns false when sending fails, when the reply is null,
     * or when the status and errorType match no branch below, for example STATUS_GENERIC_ERROR or
     * an internal error with an unlisted errorType. Certificate problems raise
     * CertificateException; policy and argument problems raise IOException.
     */
    private boolean importKey(KeyStoreImportCommand cmd) throws IOException, CertificateException {
        ResponseWaiter waiter = new ResponseWaiter();
        if (!router.sendCommand(cmd, waiter)) {
            LOGGER.error("KS: KeyStorageManagerImpl.importKey() failed to send command: " + cmd);
            return false;
        }

        LOGGER.debug("KS: KeyStorageManagerImpl.importKey() sent request and waiting for a reply, request was: " + cmd);

        // Blocks until the router delivers a reply. The cast assumes the reply is a
        // KeyStoreCommand, and a null result is handled below.
        KeyStoreCommand cmdNew = (KeyStoreCommand) waiter.waitForResponse();

        LOGGER.debug("KS: KeyStorageManagerImpl.importKey() received the reply: " + cmdNew);
        if (cmdNew == null) {
            LOGGER.error("KS: KeyStorageManagerImpl.importKey() got null response on the command: " + cmd);
        } else {
            if (cmdNew.getStatus() == ProxyCommand.STATUS_OK) {
                return true;
            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR) {
                if (cmdNew.errorType == KeyStoreCommand.ERROR_ALREADY_EXISTS) {
                    throw new CertificateException("Certificate exists.");
                } else if (cmdNew.errorType == KeyStoreCommand.ERROR_READONLY) {
                    throw new CertificateException("Can not import certificate into a read only storage");
                } else if (cmdNew.errorType == KeyStoreCommand.ERROR_CERT_PARSER) {
                    throw new CertificateException("Imported certificate is corrupt or unsupported encryption algorithm  is used.");
                } else if (cmdNew.errorType == KeyStoreCommand.ERROR_PRIV_KEY) {
                    throw new CertificateException("Imported private key is corrupt");
                } else if (cmdNew.errorType == KeyStoreCommand.ERROR_POLICY) {
                    throw new IOException("Error reading policy file");
                }
            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
                throw new IOException("Incorrect parameter");
            }
        }
        return false;
    }

    @Override
    public List<KeyInfo> list() throws IOException {
        // A null client is passed into the list command and is also the value shown if the reply
        // reports an unknown client.
        return list(null);
    }

    @Override
    public List<KeyInfo> list(String client) throws IOException {
        // The client string goes both into the command and into the private helper, where it is
        // used only in the "Unknown client" error message.
        return list(new KeyStoreListCommand(client), client);
    }

    @Override
    public List<KeyInfo> listProxyConnectionCertificates() throws IOException, UnsupportedOperationException {
        KeyStoreListCommand cmd = new KeyStoreListCommand(null);
        cmd.isProxyCertificate = true;

        // The empty string is used only for the error message; the command itself was built with a
        // null client.
        return list(cmd, "");
    }

    /**
     * Returns an empty list when sending fails or no reply arrives, and throws IOException for a
     * policy error, any generic error or an invalid argument. Any other status, including an
     * internal error with a different errorType, still returns the reply's keys, but without the
     * date strings filled in.
     */
    private List<KeyInfo> list(KeyStoreListCommand cmd, String client) throws IOException {
        ResponseWaiter waiter = new ResponseWaiter();
        if (!router.sendCommand(cmd, waiter)) {
            LOGGER.error("KS: KeyStorageManagerImpl.list() failed to send command: " + cmd);
            return new ArrayList<>();
        }

        LOGGER.debug("KS: KeyStorageManagerImpl.list()) sent request and waiting for a reply, request was: " + cmd);

        KeyStoreCommand cmdNew = (KeyStoreCommand) waiter.waitForResponse();

        LOGGER.debug("KS: KeyStorageManagerImpl.list() received the reply: " + cmdNew);
        if (cmdNew == null) {
            LOGGER.error("KS: KeyStorageManagerImpl.list() got null response on the command: " + cmd);
        } else {
            if (cmdNew.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR) {

                if (cmdNew.errorType == KeyStoreCommand.ERROR_POLICY) {
                    throw new IOException("Error reading policy file");
                }

            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_GENERIC_ERROR) {
                if (cmdNew.errorType == KeyStoreCommand.ERROR_UNKNOWN_CLIENT) {
                    throw new IOException("Unknown client : " + client);
                } else {
                    throw new IOException("Generic Error");
                }

            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
                throw new IOException("Incorrect parameter");
            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_OK) {
                for (KeyInfo ki : ((KeyStoreListCommand)cmdNew).getKeys()) {
                    // The long values are treated as milliseconds since the epoch. Date.toString
                    // formats them in the JVM's default time zone, so the string form depends on
                    // where the code runs.
                    ki.notAfter = new Date(ki.notAfterAsLong).toString();
                    ki.notBefore = new Date(ki.notBeforeAsLong).toString();
                }
            }
        }
        // The cast assumes the reply to a list request is a KeyStoreListCommand; a reply of
        // another type would throw ClassCastException here.
        return cmdNew != null ? ((KeyStoreListCommand) cmdNew).getKeys() : new ArrayList<>();
    }

    @Override
    public boolean delete(String nameOrNumber) throws IOException {
        return delete(nameOrNumber, null);
    }

    @Override
    public boolean delete(String nameOrNumber, String client) throws IOException {
        return delete(new KeyStoreDeleteCommand(nameOrNumber, client));
    }

    @Override
    public boolean delete(int number) throws IOException {
        return delete(number, null);
    }

    @Override
    public boolean delete(int number, String client) throws IOException {
        return delete(new KeyStoreDeleteCommand(number, client));
    }

    @Override
    public boolean deleteProxyConnectionCertificate(String cn, int number) throws IOException, UnsupportedOperationException {
        // A non-empty cn selects deletion by name; a null or empty cn falls back to the number.
        // For example, cn "" with number 3 builds a number-based command for entry 3.
        KeyStoreDeleteCommand cmd = cn != null && cn.length() != 0
                ? new KeyStoreDeleteCommand(cn, "")
                : new KeyStoreDeleteCommand(number, "");
        cmd.isProxyCertificate = true;
        return delete(cmd);
    }

    /**
     * Returns true only on STATUS_OK. It returns false on a send failure, a null reply, or an
     * internal error whose errorType is neither read-only nor policy. Generic errors and invalid
     * arguments raise IOException.
     */
    private boolean delete(KeyStoreDeleteCommand cmd) throws IOException {
        ResponseWaiter waiter = new ResponseWaiter();
        if (!router.sendCommand(cmd, waiter)) {
            LOGGER.error("KS: KeyStorageManagerImpl.delete() failed to send command: " + cmd);
            return false;
        }

        LOGGER.debug("KS: KeyStorageManagerImpl.delete()) sent request and waiting for a reply, request was: " + cmd);

        KeyStoreCommand cmdNew = (KeyStoreCommand) waiter.waitForResponse();

        LOGGER.debug("KS: KeyStorageManagerImpl.delete() received the reply: " + cmdNew);
        if (cmdNew == null) {
            LOGGER.error("KS: KeyStorageManagerImpl.delete() got null response on the command: " + cmd);
            return false;
        }
        if (cmdNew.getStatus() == ProxyCommand.STATUS_OK) {
            return true;


        } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR) {

            if (cmdNew.errorType == KeyStoreCommand.ERROR_READONLY) {
                throw new IOException("Can not delete certificate from a read only storage");
            } else if (cmdNew.errorType == KeyStoreCommand.ERROR_POLICY) {
                throw new IOException("Error reading policy file");
            }

        } else if (cmdNew.getStatus() == ProxyCommand.STATUS_GENERIC_ERROR) {
            throw new IOException("Generic Error");

        } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
            throw new IOException("Incorrect parameter");
        }

        return false;
    }

    @Override
    public boolean exportKey(String args) {
        // Tokens are split the same way as in importKey, so repeated spaces also yield empty
        // tokens here.
        String[] cInfo = args.split("\\s");
        boolean res = false;

        try {
            ProxyHelper.ExportCmd iCmd = Helper.getExpCommand(cInfo);
            // Wraps export, so a send failure, a null reply or an unhandled status all come back
            // as null and lead to a false result below.
            byte[] data = this.export(iCmd.number, iCmd.client);

            // Only a non-empty body is written to the output file; a null or zero-length body
            // leaves res false without an error being logged.
            if (data != null && data.length != 0) {
                Helper.putDataIntoFile(data, iCmd.outFilename);
                LOGGER.debug("KS: KeyStorageManagerImpl.export,OK\r\n");
                res = true;
            } else {
                LOGGER.debug("KS: KeyStorageManagerImpl.export,OK,"
                        + "there is empty key body\r\n");
            }

        } catch (UsageException ex) {
            LOGGER.error("KS: exportKey, Wrong parameters\r\n" + ex.getMessage() + "\r\n");
        } catch (IOException ex) {
            LOGGER.error("KS: exportKey, IOException:" + ex.getMessage() + "\r\n");
        }
        return res;
    }

    /**
     * Returns the exported body on STATUS_OK. It returns null when sending fails, the reply is
     * null, or an internal error has a non-policy errorType. Policy, generic and argument errors
     * raise IOException.
     */
    public byte[] export(int number, String client) throws IOException {

        KeyStoreExportCommand cmd = new KeyStoreExportCommand(number, client);
        ResponseWaiter waiter = new ResponseWaiter();
        if (!router.sendCommand(cmd, waiter)) {
            LOGGER.error("KS: KeyStorageManagerImpl.export(int) failed to send command: " + cmd);
            return null;
        }

        LOGGER.debug("KS: KeyStorageManagerImpl.export(int)) sent request and waiting for a reply, request was: " + cmd);

        KeyStoreCommand cmdNew = (KeyStoreCommand) waiter.waitForResponse();

        LOGGER.debug("KS: KeyStorageManagerImpl.export(int) received the reply: " + cmdNew);
        if (cmdNew == null) {
            LOGGER.error("KS: KeyStorageManagerImpl.export(int) got null response on the command: " + cmd);
        }
        if (cmdNew != null) {

            if (cmdNew.getStatus() == ProxyCommand.STATUS_OK) {
                return ((KeyStoreExportCommand) cmdNew).getBody();

            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR) {
                if (cmdNew.errorType == KeyStoreCommand.ERROR_POLICY) {
                    throw new IOException("Error reading policy file");
                }

            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_GENERIC_ERROR) {
                throw new IOException("Generic Error");

            } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
                throw new IOException("Incorrect parameter");
            }
        }

        return null;
    }

    @Override
    public List<String> clients() throws IOException {
        // The clients request carries no parameters.
        KeyStoreClientsCommand cmd = new KeyStoreClientsCommand();
        ResponseWaiter waiter = new ResponseWaiter();
        if (!router.sendCommand(cmd, waiter)) {
            LOGGER.error("KS: KeyStorageManagerImpl.clients() failed to send command: " + cmd);
            return new ArrayList<>();
        }

        LOGGER.debug("KS: KeyStorageManagerImpl.clients()) sent request and waiting for a reply, request was: " + cmd);

        KeyStoreCommand cmdNew = (KeyStoreCommand) waiter.waitForResponse();

        LOGGER.debug("KS: KeyStorageManagerImpl.clients() received the reply: " + cmdNew);
        if (cmdNew == null) {
            LOGGER.error("KS: KeyStorageManagerImpl.clients() got null response on the command: " + cmd);
            // Unlike the other helpers, this returns early on a null reply, so the cast at the end
            // never sees null.
            return new ArrayList<>();
        }
        if (cmdNew.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR) {

            if (cmdNew.errorType == KeyStoreCommand.ERROR_POLICY) {
                throw new IOException("Error reading policy file");
            }

        } else if (cmdNew.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
            throw new IOException("Incorrect parameter");
        }

        // Reached for every status that did not throw, including STATUS_GENERIC_ERROR and internal
        // errors with a non-policy errorType. The cast assumes the reply is a
        // KeyStoreClientsCommand.
        return ((KeyStoreClientsCommand) cmdNew).getClients();
    }

    public KeyStoreManagerImpl(ProxyCommandRouter router) {
        this.router = router;
    }

    /**
     * Adapts router callbacks to a KeyStoreStatusListener by forwarding each received command's
     * status and any connection closure; a null listener turns both into no-ops.
     */
    private class PkiListener implements ProxyCommandListener {

        private KeyStoreStatusListener listener;

        public PkiListener(KeyStoreStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean commandReceived(ProxyCommand cmd) {
            // Always reports the command as handled, whatever its status.
            boolean result = true;
            LOGGER.debug("KS: PkiManagerImpl.PkiListener received the response: " + cmd);
            // The status field is read directly from the command and passed on unchanged as an
            // int.
            notifyListener(cmd.status);
            LOGGER.debug("KS:  PkiManagerImpl.PkiListener has notified the listener");
            return result;
        }

        private void notifyListener(int cmdStatus) {
            if (listener != null) {
                listener.notifyStatusChanged(cmdStatus);
            }
        }

        @Override
        public void connectionClosed() {
            if (listener != null) {
                listener.notifyConnectionClosed();
            }
        }
    }
}
