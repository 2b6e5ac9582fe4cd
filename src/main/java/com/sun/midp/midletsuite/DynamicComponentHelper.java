package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;

/**
 * The helper for getSuite*ComponentIds methods.
 */
public class DynamicComponentHelper { 
    /**
     * Every query goes through this router to the device.
     */
    private ProxyCommandRouter router;

    public DynamicComponentHelper(ProxyCommandRouter router) {
        this.router = router;
    }

    /**
     * Mode LIBLETS selects the liblets the suite depends on.
     */
    public int[] getSuiteComponentIds(int suiteId)
            throws IOException, IllegalArgumentException {
        return getComponentIds(suiteId, GetSuiteComponentIdsCommand.LIBLETS);
    }

    /**
     * Mode SERVICE_PROVIDERS selects the suite's service provider components instead.
     */
    public int[] getSuiteServiceProvidersIds(int suiteId)
            throws IOException, IllegalArgumentException {
        return getComponentIds(suiteId, GetSuiteComponentIdsCommand.SERVICE_PROVIDERS);
    }

    /**
     * Status 1 means success and status 4 means an unknown suite, which becomes
     * IllegalArgumentException. Any other status is an IOException. A null response is also an
     * IOException.
     */
    private int[] getComponentIds(int suiteId, int mode)
            throws IOException, IllegalArgumentException {
        GetSuiteComponentIdsCommand command;
        GetSuiteComponentIdsCommand gsci;
        command = new GetSuiteComponentIdsCommand(mode, suiteId);
        ResponseWaiter waiter = new ResponseWaiter();
        // The router refused the command, so no reply will ever arrive.
        if (!router.sendCommand(command, waiter)) {
            throw new IOException();
        }
        gsci = (GetSuiteComponentIdsCommand)waiter.waitForResponse();
        if (null == gsci) {
            // no response: the device did not answer
            throw new IOException();
        } else if (ProxyCommand.STATUS_INVALID_ARGUMENT == gsci.status) {
            throw new IllegalArgumentException();
        } else if (ProxyCommand.STATUS_OK != gsci.status) {
            throw new IOException();
        }
        return gsci.components;
    }
}
