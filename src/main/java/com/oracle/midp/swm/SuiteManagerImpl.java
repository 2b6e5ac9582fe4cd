/*
 * Maps the suite-management API onto proxy commands. Queries and removal build a ListCommand or
 * RemoveCommand, send it through the router and wait on a ResponseWaiter for the reply. Installs
 * are handed to installer objects chosen by the device's component settings. Listeners hear of
 * suite state changes by two paths: a successful local removal, and InstallCommand or
 * RemoveCommand notifications that the router pushes to commandReceived. Dependencies are found by
 * collecting component and service-provider IDs from DynamicComponentHelper and matching them
 * against the library suite list, and send failures or missing replies become empty results or
 * silent returns rather than exceptions.
 */
package com.oracle.midp.swm;

import com.oracle.midp.proxy.InstallCommand;
import com.oracle.midp.proxy.ListCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.ProxyCommandListener;
import com.oracle.midp.proxy.RemoveCommand;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteInstaller;
import com.oracle.swm.SuiteListener;
import com.oracle.swm.SuiteLockedException;
import com.oracle.swm.SuiteManagementTracker;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteNotFoundException;
import com.oracle.swm.SuiteState;
import com.oracle.swm.SuiteStateFlag;
import com.oracle.swm.SuiteType;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.sun.midp.midletsuite.DynamicComponentHelper;
import com.sun.midp.midletsuite.ManagerFactoryInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Bridges the swm suite API onto proxy commands sent through the router, and turns InstallCommand
 * and RemoveCommand notifications from the router into listener callbacks. The listener set is a
 * copy-on-write set, so a notification walks the listeners as they were when it began.
 */
public class SuiteManagerImpl implements SuiteManager, ProxyCommandListener {
    private static final Logger LOGGER = Logger.getLogger(SuiteManagerImpl.class);
    /**
     * Adding the same listener twice keeps one entry, so it is called once per event.
     */
    private Set<SuiteListener> listeners = new CopyOnWriteArraySet<SuiteListener>();
    private ProxyCommandRouter router;
    /**
     * Built from the same router in the constructor; it supplies the component and
     * service-provider IDs that getDependencies resolves.
     */
    private DynamicComponentHelper helper;
    /**
     * Read on each installer request to choose between host-side and device-side installation.
     */
    private ManagerFactoryInterface managerFactory;

    @Override
    public Iterator<Suite> getDependencies(Suite suite) throws IOException {
        // A set, so an ID that is both a component and a service provider yields one dependency
        // entry; its iteration order, and so the order of the returned suites, is not fixed.
        HashSet<Integer> depIDs = new HashSet<Integer>();

        // An IllegalArgumentException from either lookup counts as no IDs of that kind, so the
        // second lookup still runs after the first one fails.
        try {
            int[] componentIDs = helper.getSuiteComponentIds(suite.suiteId);
            for (int id : componentIDs) {
                depIDs.add(id);
            }
        } catch (IllegalArgumentException ex) {}

        try {
            int[] serviceIDs = helper.getSuiteServiceProvidersIds(suite.suiteId);
            for (int id : serviceIDs) {
                depIDs.add(id);
            }
        } catch (IllegalArgumentException ex) {}

        List<Suite> deps = new ArrayList<Suite>();

        // The library list is not requested when there are no IDs, and an ID with no matching
        // library suite is dropped; example: IDs {3, 7} with only suite 7 installed as a library
        // gives one entry.
        if(depIDs.size() > 0) {
            List<Suite> suiteList = getSuites(SuiteType.LIBRARY);
            for (int id : depIDs) {
                for (Suite libSuite : suiteList) {
                    if (libSuite.suiteId == id) {
                        deps.add(libSuite);
                        break;
                    }
                }
            }
        }
        return deps.iterator();
    }

    public SuiteManagerImpl(ProxyCommandRouter router, ManagerFactoryInterface managerFactory) {
        this.router = router;
        this.helper = new DynamicComponentHelper(this.router);
        this.managerFactory = managerFactory;
        // Listener registration comes after every field is assigned, so a notification arriving on
        // this object finds router, helper and factory already set.
        this.router.addNotificationListener(InstallCommand.class, this);
        this.router.addNotificationListener(RemoveCommand.class, this);
    }

    @Override
    public SuiteInstaller getSuiteInstaller(String url, boolean forceUpdate,
                                            SuiteStateFlag state, boolean downloadOnHost)
                                            throws IllegalArgumentException {
        try {
            // Host-side installation is used only when the settings say the device installer is
            // off; if reading the settings throws, the code falls through to the device-side
            // installer.
            if (!managerFactory.getAPISettings().getUsedComponents().enableDeviceInstaller) {
                return new HostSuiteInstaller(url, forceUpdate,
                        state, this, managerFactory);
            }
        } catch (IOException e) {
            LOGGER.error("Unexpected io error while getting list of components used by device");
        }

        // downloadOnHost is passed only to this installer; the host installer path does not
        // receive it.
        return new SuiteInstallerImpl(this.router, this, url, downloadOnHost);
    }

    @Override
    public SuiteInstaller getSuiteInstaller(byte[] content, int offset, int length,
                                            boolean forceUpdate, SuiteStateFlag state)
                                            throws IllegalArgumentException {
        if (content == null) {
            throw new NullPointerException();
        }

        // Rejects an empty array and any slice that runs past its end; example: a 10-byte array
        // with offset 8 and length 3 needs 11 bytes and is refused, while offset 7 and length 3
        // ends exactly at 10 and is accepted.
        if (content.length == 0 || offset < 0 || offset > content.length ||
                length <= 0 || offset + length > content.length) {
            throw new IllegalArgumentException();
        }

        // Copies only the requested slice, so the installer works on its own array sized to
        // length.
        byte[] suiteContent = new byte[length];
        System.arraycopy(content, offset, suiteContent, 0, length);

        try {
            if (!managerFactory.getAPISettings().getUsedComponents().enableDeviceInstaller) {
                return new HostSuiteInstaller(suiteContent, forceUpdate,
                        state, this, managerFactory);
            }
        } catch (IOException e) {
            LOGGER.error("Unexpected io error while getting list of components used by device");
        }

        return new SuiteInstallerImpl(this.router, this, suiteContent);
    }

    @Override
    public Suite getSuite(String vendor, String name) throws IOException {
        // A null vendor or name returns null without contacting the device; only APPLICATION
        // suites are searched, and the first match wins.
        if(vendor != null && name != null) {
            List<Suite> suiteList = getSuites(SuiteType.APPLICATION);
            for(Suite suite : suiteList) {
                if (vendor.equals(suite.vendor) && name.equals(suite.name)) {
                    return suite;
                }
            }
        }
        return null;
    }

    @Override
    public List<Suite> getSuites(SuiteType type) throws IOException {
        ListCommand lc = new ListCommand(type, false);
        ResponseWaiter waiter = new ResponseWaiter();

        // A send failure and a missing reply both yield an empty list, so callers cannot tell them
        // apart from a device with no suites of this type.
        if(router.sendCommand(lc, waiter) == false) {
            LOGGER.error("SWM: SuiteManagerImpl.getSuites() failed to send command: " + lc);
            return new ArrayList<Suite>();
        }

        LOGGER.debug("SWM: SuiteManagerImpl.getSuites() sent request and waiting for a reply, request was: "
                + lc);
        ProxyCommand response = waiter.waitForResponse();
        LOGGER.debug("SWM: SuiteManagerImpl.getSuites() received the reply: " + response);
        if(response == null) {
            LOGGER.error("SWM: SuiteManagerImpl.getSuites() got null response on the command: " + lc);
        }

        if(response == null) {
            return new ArrayList<Suite>();
        }

        // The reply is cast to ListCommand; a null suite list in it becomes an empty list.
        List<Suite> suitesList = ((ListCommand)response).getSuites();
        return (suitesList != null ? suitesList : new ArrayList<Suite>());
    }

    @Override
    public void addSuiteListener(SuiteListener l) {
        LOGGER.debug("SWM: SuiteManagerImpl.addSuiteListener() was called");

        if (l != null) {
            listeners.add(l);
        }
    }

    @Override
    public void removeSuiteListener(SuiteListener l) {
        LOGGER.debug("SWM: SuiteManagerImpl.removeSuiteListener() was called");

        if (l != null) {
            listeners.remove(l);
        }
    }

    @Override
    public void removeSuite(Suite s, boolean ignoreRemoveLock)
            throws IOException, SuiteLockedException, SuiteNotFoundException {
        RemoveCommand rc = new RemoveCommand(s, ignoreRemoveLock);
        ResponseWaiter waiter = new ResponseWaiter();

        // A failed send or a missing reply returns normally, so the caller gets neither an
        // exception nor a listener event.
        if(router.sendCommand(rc, waiter) == false) {
            LOGGER.error("SWM: SuiteManagerImpl.removeSuite() failed to send command: " + rc);
            return;
        }

        LOGGER.debug("SWM: SuiteManagerImpl.removeSuite() sent request and waiting for a reply, request was: "
                + rc);
        ProxyCommand response = waiter.waitForResponse();
        LOGGER.debug("SWM: SuiteManagerImpl.removeSuite() received the reply: " + response);

        if(response == null) {
            LOGGER.error("SWM: SuiteManagerImpl.removeSuite() got null response on command: " + rc);
            return;
        }

        // status 4: suite not found, status 1: success
        if (response.status == ProxyCommand.STATUS_INVALID_ARGUMENT) {
            throw new SuiteNotFoundException();
        } else if (((RemoveCommand)response).locked) {
            throw new SuiteLockedException();
        }

        // Listeners hear of the removal only on STATUS_OK; any other status that is neither
        // not-found nor locked returns without an event.
        if (response.status == ProxyCommand.STATUS_OK) {
            notifySuiteStateChanged(new SuiteManagementTracker(s), SuiteState.REMOVED);
        }
    }

    @Override
    public boolean commandReceived(ProxyCommand cmd) {
        // Handles events the router pushes for the two command types registered in the
        // constructor; every branch returns true, including the unexpected-type branch.
        if(cmd instanceof InstallCommand) {
            InstallCommand ic = (InstallCommand)cmd;
            notifySuiteStateChanged(new SuiteManagementTracker(ic.suite), SuiteState.INSTALLED);
        } else if (cmd instanceof RemoveCommand) {
            RemoveCommand rc = (RemoveCommand)cmd;
            notifySuiteStateChanged(new SuiteManagementTracker(rc.suite), SuiteState.REMOVED);
        } else {
            LOGGER.warn("SWM: SuiteManagerImpl: unexpected notification: "
                    + cmd.getTypeAsString());
        }
        return true;
    }

    @Override
    public void connectionClosed() {
        this.notifyConnectionClosed();
    }

    /**
     * Package-private so other code in this package can raise events; an exception from a listener
     * ends the loop and reaches the caller, so later listeners miss that event.
     */
    void notifySuiteStateChanged(SuiteManagementTracker partialSuite, SuiteState state) {
        for(SuiteListener listener : listeners) {
            listener.notifySuiteStateChanged(partialSuite, state);
        }
    }

    private void notifyConnectionClosed() {
        for(SuiteListener listener : listeners) {
            listener.notifyConnectionClosed();
        }
    }
}
