package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ManagerFactory;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.installer.InvalidJadException;

import java.io.IOException;
import java.util.List;

/**
 * Host side implementation of the MIDletSuiteStorage component that
 * utilizes the Suite manager service and sends proxy commands for
 * MIDletSuiteStorage based functionalities.
 */
public class MIDletSuiteStorageManagerHost implements MIDletSuiteStorageInterface {

    /** Component private router for sending a sub-command. */
    private ProxyCommandRouter router;
    
    /** Reference of the ManagerFactory implementation. */
    private ManagerFactory factory;

    /**
     * Constructs this component given the 
     * <code>ProxyCommandRouter</code> and a
     * <code>ManagerFactory</code> to use for this component. 
     *
     * @param router command router
     * @param factory ManagerFactory implementation
     */
    public MIDletSuiteStorageManagerHost(ProxyCommandRouter router,
            ManagerFactory factory) {
        this.router = router;
        this.factory = factory;
    }

    @Override
    public MIDletSuiteData getMIDletData(String vendor, String name)
            throws MIDletSuiteLockedException, MIDletSuiteCorruptedException,
                InvalidJadException {
        // A refused send, a null response and an IOException all return null, so callers cannot
        // tell a transport failure from a suite that was not found.
        GetMIDletDataCommand cmd = new GetMIDletDataCommand(vendor, name);
        ResponseWaiter rw = new ResponseWaiter();
        try {
            if (!router.sendCommand(cmd, rw)) {
                return null;
            }

            // The response replaces cmd, and its status, returnCode and data are read below.
            cmd =
                (GetMIDletDataCommand) rw.waitForResponse();
            if (cmd == null) {
                return null;
            }
        } catch (IOException ioe) {
            return null;
        }

        // Determine the result: 1 is success, otherwise map the return code
        if (cmd.status == ProxyCommand.STATUS_OK) {
            return cmd.data;
        } else {
            // -1 means locked and -2 means corrupted. Any other code goes unchanged into
            // InvalidJadException.
            switch (cmd.returnCode) {
                case -1:
                    throw new MIDletSuiteLockedException();
                case -2:
                    throw new MIDletSuiteCorruptedException();
                default:
                    throw new InvalidJadException(cmd.returnCode);
            }
        }
    }

    @Override
    public int[] getAllMidletIds() throws IOException {
        // Only APPLICATION suites are listed, and IDs keep the order of the suite manager's list.
        List suiteList =
            factory.getSuiteManager().getSuites(SuiteType.APPLICATION);
        int[] suiteIds = new int[suiteList.size()];
        for (int i = 0; i < suiteIds.length; i++) {
            suiteIds[i] = ((Suite) suiteList.get(i)).suiteId;
        }
        return suiteIds;
    }

    @Override
    public void remove(int id)
            throws MIDletSuiteLockedException, IOException {
        RemoveMIDletSuiteCommand cmd = new RemoveMIDletSuiteCommand(id);
        ResponseWaiter rw = new ResponseWaiter();
        // Here a failed send throws IOException, whereas getMIDletData returns null.
        if (!router.sendCommand(cmd, rw)) {
            throw new IOException();
        }

        // A null response is reported as locked, the same as status 3. Every other status counts
        // as removed.
        cmd = (RemoveMIDletSuiteCommand) rw.waitForResponse();
        // status 3 signals that the suite could not be removed
        if (cmd == null ||
                cmd.status == ProxyCommand.STATUS_INTERNAL_ERROR) {
            throw new MIDletSuiteLockedException();
        }
    }

    @Override
    public int createSuiteID() throws IOException {
        CreateSuiteIdCommand cmd = new CreateSuiteIdCommand();
        ResponseWaiter rw = new ResponseWaiter();
        if (!router.sendCommand(cmd, rw)) {
            throw new IOException();
        }

        cmd = (CreateSuiteIdCommand) rw.waitForResponse();
        // Only status 1 is success. On any other status cmd.id is not returned.
        if (cmd == null ||
                cmd.status != ProxyCommand.STATUS_OK) {
            throw new IOException();
        }

        return cmd.id;
    }

}
