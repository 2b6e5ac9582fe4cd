package com.oracle.meep.security.restricted;

import com.oracle.meep.security.KeyInfo;
import com.oracle.meep.security.KeyStoreCommand;
import com.oracle.meep.security.KeyStoreDeleteCommand;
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
import com.sun.midp.publickeystore.PublicKeyInfoRestricted;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Restricted-crypto keystore manager; each call sends a proxy command to the MEEP side and blocks
 * until it replies.
 */
public class KeyStoreManagerImpl implements KeyStoreManager {

    /**
     * Writes through log4j, unlike the CLI commands, which use java.util.logging.
     */
    private static final Logger LOGGER = Logger.getLogger(KeyStoreManagerImpl.class);

    private ProxyCommandRouter router;

    public KeyStoreManagerImpl(ProxyCommandRouter router) {
        this.router = router;
    }

    /**
     * Imports a Key and its Certificates
     *  from the JCE Keystore file to ME keystore
     *
     * @param parameters command parameters, owner name
     *
     * @exception IllegalArgumentException invlid command parameter
     * @exception IOException impossible reading or writing a key
     * or reading its certificate
     * @exception CertificateException impossible to verify the key certificates
     */
    public boolean importKey(String parameters)
        throws IllegalArgumentException, IOException, CertificateException {
        ProxyHelper.ImportCmd ic;
        String[] pars;

        // The parameter string is split on single whitespace characters, so quoted values with
        // spaces are not supported, and repeated spaces produce empty tokens.
        pars = parameters.split("\\s");

        try {
            ic = Helper.getCommand(pars);

            // Proxy certificates are not supported here, so that option is rejected before any
            // file is read.
            if (ic.hasProxy) {
                throw new UsageException(
                        "Restricted crypto doesn't support proxy certificates");
            }

            // Returns ready to use public key restricted: hashed and signed
            PublicKeyInfoRestricted key = Helper.importKeyFromJcaKeystore(
                                            ic.jcaKeystoreFilename,
                                            ic.keystorePassword, ic.alias, "empty");

            // Send the key to MEEP to get it imported into ME keystore.
            return this.importKey(key);
        } catch (UsageException ex) {
            LOGGER.error("KSr: importKey, Wrong parameters\r\n");
            // Usage errors are rethrown as IllegalArgumentException with the parser's message.
            throw new IllegalArgumentException(ex.getMessage());
        } catch (IOException ex) {
            LOGGER.error("KSr: importKey, IOException:" + ex.getMessage() + "\r\n");
            throw ex;
        }
        catch (CertificateException ex) {
            LOGGER.error("KSr: importKey, CertificateException:" + ex.getMessage() + "\r\n");
            throw ex;
        }
    }


    /**
     * Requests an import of User Key and its Certificates
     *  into an ME keystore
     *
     * @param keyInfo a key object to be imported
     *
     * @exception IOException impossible reading or writing a key
     * or reading its certificate
     * @exception CertificateException impossible to verify the key certificates
     */
    public boolean importKey(PublicKeyInfo keyInfo)
        throws IOException, CertificateException {

        KeyStoreImportCommand command = new KeyStoreImportCommand(keyInfo);

        // A fresh waiter for each request pairs this call with its own reply.
        ResponseWaiter waiter = new ResponseWaiter();

        // send request and wait for reply
        if (!router.sendCommand(command, waiter)) {
            LOGGER.error("KSr: KeyStorageManagerImpl.importKey(PublicKeyInfo)"+
                " failed to send command: " + command);

            return false;
        }

        LOGGER.debug("KSr: KeyStorageManagerImpl.importKey(PublicKeyInfo))"+
            " sent request and waiting for a reply, request was: "
            + command);

        // get response from MEEP
        KeyStoreCommand reply = (KeyStoreCommand)waiter.waitForResponse();

        LOGGER.debug("KSr: KeyStorageManagerImpl.importKey(PublicKeyInfoBase)"+
            " received the reply: " + reply);
        
        if(reply == null) {
            LOGGER.error("KSr: KeyStorageManagerImpl.importKey(PublicKeyInfoBase)" +
                    " got null response on the command: " + command);
        }
        else    {
            // Reply status codes: 1 is success, 2 is a generic error, 3 is an error described by
            // errorType, and 4 is a bad parameter.
            if(reply.getStatus() == ProxyCommand.STATUS_OK)  {
                return true;
            }
            else if(reply.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR)  {
                // errorType values: 1 read-only storage, 2 policy file, 3 bad certificate or
                // algorithm, 4 bad private key, 5 duplicate.
                if(reply.errorType == KeyStoreCommand.ERROR_ALREADY_EXISTS)  {
                    throw new CertificateException("Certificate exists.");
                }
                else if(reply.errorType == KeyStoreCommand.ERROR_READONLY)  {
                    throw new CertificateException("Can not import certificate into a read only storage");
                } else if (reply.errorType == KeyStoreCommand.ERROR_CERT_PARSER) {
                    throw new CertificateException("Imported certificate is corrupt or unsupported encryption algorithm  is used.");
                } else if (reply.errorType == KeyStoreCommand.ERROR_PRIV_KEY) {
                    throw new CertificateException("Imported private key is corrupt.");
                }
                else if(reply.errorType == KeyStoreCommand.ERROR_POLICY)   {
                    throw new IOException("Error reading policy file");
                }
            } else if (reply.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
                    throw new IOException("Incorrect parameter");
            }
        }
        // A null reply, or a status or errorType not listed above, comes back as false rather than
        // an exception.
        return false;
    }


    /**
     * @inheritDoc
     */
    public boolean importProxyConnectionCertificate(PublicKeyInfo keyInfo)
        throws IOException, CertificateException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
                    "Restricted crypto doesn't support proxy certificates");
    }


    /**
     * Lists all key information and validity period of each key.
     * The client name is ignored.
     *
     * @param client Client name
     *
     * @return a list of KeyInfo objects, which represent key information and validity period of each key
     * @exception IOException impossible reading an EUC keychain
     */
    public List<KeyInfo> list(String client)
        throws IOException	{
        return list();
    }


    /**
     * Lists all key information and validity period of each key
     * in the ME keystore.
     *
     * @return a list of KeyInfo objects, which represent key information and validity period of each key
     * @exception IOException impossible reading an EUC keychain
     */
    public List<KeyInfo> list()
        throws IOException {
        // Lists every key; no client filter applies here.
        KeyStoreListCommand command = new KeyStoreListCommand(null);

        ResponseWaiter waiter = new ResponseWaiter();

        if (!router.sendCommand(command, waiter)) {
            LOGGER.error("KSr: KeyStorageManagerImpl.list() failed to send" +
                    " command: " + command);

            // A send failure or a null reply gives an empty list, which the CLI shows as "no key
            // info found".
            return new ArrayList<KeyInfo>();
        }

        LOGGER.debug("KSr: KeyStorageManagerImpl.list())"+
            " sent request and waiting for a reply, request was: " + command);

        KeyStoreCommand reply = (KeyStoreCommand)waiter.waitForResponse();

        LOGGER.debug("KSr: KeyStorageManagerImpl.list()"+
            " received the reply: " + reply);

        if(reply == null) {
           LOGGER.error("KSr: KeyStorageManagerImpl.list() got null response" +
                    " on the command: " + command);

            return new ArrayList<KeyInfo>();
        }

        // Status 3 with an errorType other than 2 falls through and returns the reply's key list
        // as is.
        if(reply.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR)  {
            if(reply.errorType == KeyStoreCommand.ERROR_POLICY)   {
                throw new IOException("Error reading policy file");
            }
        } else if(reply.getStatus() == ProxyCommand.STATUS_GENERIC_ERROR)  {
            throw new IOException("Generic Error");
        } else if (reply.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
                    throw new IOException("Incorrect parameter");
        } else if (reply.getStatus() == ProxyCommand.STATUS_OK) {
            //convert millisec time to readable time
            List<KeyInfo> keys = ((KeyStoreListCommand)reply).getKeys();
            // Turns the epoch-millisecond validity bounds into Date.toString() text in the JVM's
            // default time zone; this is done only for status 1.
            for(KeyInfo key: keys)    {
                Date date = new Date(key.notAfterAsLong);
                key.notAfter = date.toString();

                date = new Date(key.notBeforeAsLong);
                key.notBefore = date.toString();
            }
        }

        // reply is never null at this point; it is cast to KeyStoreListCommand for every status
        // that was not rejected above.
        return reply != null ? ((KeyStoreListCommand)reply).getKeys() : new ArrayList<KeyInfo>();
    }


    /**
     * @inheritDoc
     */
    public List<KeyInfo> listProxyConnectionCertificates()
        throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
                    "Restricted crypto doesn't support proxy certificates");
    }


    /**
     * Deletes a key and its all certificates.
     * The client name is ignored.
     *
     * @param owner    owner name
     * @param client   Client name
     * @return true    success
     * @return false   failed
     * @exception IOException impossible reading an EUC keychain
     */
    public boolean delete(String owner, String client)
        throws IOException {

        return delete(owner);
    }


    /**
     * Deletes a key and its all certificates in the ME keystore.
     *
     * @param owner Owner name
     * @return true success
     * @return false failed
     * @exception IOException impossible reading an EUC keychain
     */
    public boolean delete(String owner)
        throws IOException {

        // A null second argument means the request carries no client.
        KeyStoreDeleteCommand command = new KeyStoreDeleteCommand(owner, null);

        return delete(command);
    }


    /**
     * Deletes a key by its number.
     * The client name is ignored.
     *
     * @param keyNumber     Key number (indexing from 1)
     * @param client        Client name
     * @return true         success
     * @return false        failed
     * @exception IOException impossible reading an EUC keychain
     */
    public boolean delete(int keyNumber, String client)
        throws IOException {

        return delete(keyNumber);
    }


    /**
     * Deletes a key by its number in the ME keystore.
     *
     * @param keyNumber Key number (indexing from 1)
     * @return true success
     * @return false failed
     * @exception IOException impossible reading an EUC keychain
     */
    public boolean delete(int keyNumber)
        throws IOException {

        KeyStoreDeleteCommand command = new KeyStoreDeleteCommand(keyNumber, null);

        return delete(command);
    }


    /**
     * Shared send-and-wait path for both delete forms; status codes follow the same scheme as
     * import.
     */
    private boolean delete(KeyStoreDeleteCommand command) throws IOException {

        ResponseWaiter waiter = new ResponseWaiter();

        // send request and wait for reply
        if (!router.sendCommand(command, waiter)) {
            LOGGER.error("KSr: KeyStorageManagerImpl.delete()"+
                " failed to send command: " + command);

            return false;
        }

        LOGGER.debug("KSr: KeyStorageManagerImpl.delete())"+
            " sent request and waiting for a reply, request was: "
            + command);

        // get response
        KeyStoreCommand reply = (KeyStoreCommand)waiter.waitForResponse();

        LOGGER.debug("KSr: KeyStorageManagerImpl.delete()"+
            " received the reply: " + reply);

        if(reply == null) {
           LOGGER.error("KSr: KeyStorageManagerImpl.delete()"+
               " got null response on the command: " + command);
           return false;
        }

        if(reply.getStatus() == ProxyCommand.STATUS_OK)  {
            return true;
        }
        else if(reply.getStatus() == ProxyCommand.STATUS_INTERNAL_ERROR)  {
            if(reply.errorType == KeyStoreCommand.ERROR_READONLY)  {
                throw new IOException("Can not delete certificate from a read only storage");
            }
            else  if(reply.errorType == KeyStoreCommand.ERROR_POLICY)  {
                throw new IOException("Error reading policy file");
            }
        } else  if(reply.getStatus() == ProxyCommand.STATUS_GENERIC_ERROR)  {
                throw new IOException("Generic Error");
        } else if (reply.getStatus() == ProxyCommand.STATUS_INVALID_ARGUMENT) {
                    throw new IOException("Incorrect parameter");
        }

        // Status 3 with an unlisted errorType, or an unknown status, is reported as false.
        return false;
    }


    /**
     * @inheritDoc
     */
    public boolean deleteProxyConnectionCertificate(String owner, int keyNumber)
        throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
                    "Restricted crypto doesn't support proxy certificates");
    }


    /**
     * Client groups are not supported here.
     *
     * @return always an empty list
     * @exception IOException impossible reading or writing a key, nor check its certificates
     */
    public List<String> clients()
        throws IOException {
        return new ArrayList<String>();
    }


    /**
     * @inheritDoc
     */
    public  boolean exportKey(String info) {
        // Export is not supported; this always reports failure.
        return false;
    }


    /**
     * Forwards the status of each pushed reply, and any connection loss, to a
     * KeyStoreStatusListener; this class never creates one.
     */
    private class PkiListener implements ProxyCommandListener {
        private KeyStoreStatusListener listener;

        public PkiListener(KeyStoreStatusListener listener) {
            this.listener = listener;
        }

        /**
         * Notifies the listener of the status of the received response.
         */
        public boolean commandReceived(ProxyCommand reply) {
            // Every reply is claimed as handled, whatever its status.
            boolean handled = true;

            LOGGER.debug("KSr: PkiManagerImpl.PkiListener" +
                            " received the response: "
                                    + reply);

            notifyListener(reply.status);

            LOGGER.debug("KSr:  PkiManagerImpl.PkiListener" +
                " has notified the listener");

            return handled;
        }

        private void notifyListener(int status) {
            // A null listener turns the notifications into no-ops.
            if (listener != null) {
                listener.notifyStatusChanged(status);
            }
        }

        public void connectionClosed() {
            if (listener != null) {
                listener.notifyConnectionClosed();
            }
        }
    }
}
