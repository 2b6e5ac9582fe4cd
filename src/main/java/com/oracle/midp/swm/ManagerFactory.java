/*
 * Builds and caches one set of manager objects per proxy connection, each of which talks to the
 * device through that proxy's command router. initialize registers a proxy listener that attaches
 * a command router and a network monitor handler to every newly created proxy as proxy properties.
 * get later reads that router, so initialize must have run before get is called for a proxy, or
 * the constructor fails on a null router. Each getter creates its manager on first call and
 * returns the same instance afterwards. Readiness changes from the router pass through an optional
 * device authentication check before reaching the registered listeners.
 */
package com.oracle.midp.swm;

import com.oracle.configuration.APISettingsInterface;
import com.oracle.configuration.APISettingsManagerHost;
import com.oracle.configuration.Property;
import com.oracle.configuration.SettingsManager;
import com.oracle.devicemanagement.DeviceManager;
import com.oracle.meep.security.AuthenticationProviderInterface;
import com.oracle.meep.security.AuthenticationProviderManagerHost;
import com.oracle.meep.security.BlacklistManager;
import com.oracle.meep.security.BlacklistManagerImpl;
import com.oracle.meep.security.KeyStoreManager;
import com.oracle.meep.security.KeyStoreManagerFactory;
import com.oracle.midp.configuration.SettingsManagerImpl;
import com.oracle.midp.devicemanagement.DeviceManagerImpl;
import com.oracle.midp.transfer.TransferManagerImpl;
import com.oracle.swm.ConnectionStatusListener;
import com.oracle.swm.I3TestManager;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.TaskManager;
import com.oracle.transfer.TransferManager;
import com.oracle.vmagent.proxy.Channel;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.ProxyCommandRouter;
import com.oracle.vmagent.proxy.ProxyInternal;
import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.proxy.ProxyStatusListener;
import com.oracle.vmagent.proxy.ProxyUtil;
import com.sun.kvem.netmon.NetworkMonitorEventHandler;
import com.sun.kvem.netmon.NetworkMonitorState;
import com.sun.midp.installer.OTANotificationProviderHost;
import com.sun.midp.installer.OTANotificationProviderInterface;
import com.sun.midp.installer.SuiteRegistratorHost;
import com.sun.midp.installer.SuiteRegistratorInterface;
import com.sun.midp.io.j2me.storage.FileInterface;
import com.sun.midp.io.j2me.storage.FileManagerHost;
import com.sun.midp.jarutil.JarReaderHost;
import com.sun.midp.jarutil.JarReaderInterface;
import com.sun.midp.midletsuite.DynamicComponentManagerHost;
import com.sun.midp.midletsuite.DynamicComponentStorageInterface;
import com.sun.midp.midletsuite.MIDletSuiteStorageInterface;
import com.sun.midp.midletsuite.MIDletSuiteStorageManagerHost;
import com.sun.midp.midletsuite.ManagerFactoryInterface;
import com.sun.midp.midletsuite.ServicesStorageInterface;
import com.sun.midp.midletsuite.ServicesStorageManagerHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ManagerFactory implements ManagerProvider, ManagerFactoryInterface {

	private static final Logger LOGGER = Logger.getLogger(ManagerFactory.class);

	/**
	 * Kept for the device manager, which takes both the router and the proxy; get passes the
	 * ProxyInternal view here.
	 */
	private Proxy proxy;
	/**
	 * Read from the proxy property that initialize sets; every manager this factory creates shares
	 * it.
	 */
	protected ProxyCommandRouter commandRouter;
	/**
	 * Static, so a single lock covers get for all proxies and one proxy can never end up with two
	 * factories.
	 */
	private static final Object instanceLock = new Object();

	/**
	 * Receives readiness changes after the authentication check; get passes only non-null
	 * listeners here.
	 */
	private final List<ConnectionStatusListener> listeners = new ArrayList<ConnectionStatusListener>();

	private TaskManager taskManager;
    private SuiteManager suiteManager;
    private I3TestManager i3TestManager;
	private SettingsManager settingsManager;
	private BlacklistManager blacklistManager;
	private TransferManager transferManager;
	private KeyStoreManager keyStoreManager;
	private DeviceManager deviceManager;

	private FileInterface fileManager;
	private MIDletSuiteStorageInterface midletSuiteStorageManager;
	private SuiteRegistratorInterface suiteRegistratorManager;
    private APISettingsInterface apiSettingsManager;
    private DynamicComponentStorageInterface dynamicComponentStorageManager;
    private ServicesStorageInterface servicesStorageManager;
    private AuthenticationProviderInterface authenticationProviderManager;
    private JarReaderInterface jarReaderManager;
    private OTANotificationProviderHost otaNotificationProvider;

	/**
	 * Call once before any proxy is created, because only the PROXY_CREATED event wires the router
	 * into the proxy.
	 */
	public static void initialize() {
		ProxyStarter.addProxyListener(new ProxyStatusListener() {
			@Override
			public void proxyStatusChanged(Proxy proxy, int status, String message) {
				LOGGER.debug("ManagerFactory: proxyStatusChanged(): proxy=@" + proxy.hashCode() + ", new status=" + ProxyStarter.proxyStatusName(status) + ", info=" + message);
				// Other statuses are only logged.
				switch (status) {
					case ProxyStatusListener.PROXY_CREATED:
						ProxyInternal proxyInternal = ProxyUtil.of(proxy);
						ProxyCommandRouter commandRouter = new ProxyCommandRouter(proxyInternal);
						// Stored under its class key so the constructor and later lookups can find
						// it on the same proxy.
						proxyInternal.setProperty(ProxyCommandRouter.class, commandRouter);

                        NetworkMonitorEventHandler networkMonitorEventHandler = new NetworkMonitorEventHandler(proxyInternal);
                        // Records on the network monitor channel go to this handler, which is also
                        // published as the proxy's NetworkMonitorState.
                        proxyInternal.setRecordHandler(Channel.CHANNEL_NETMON, networkMonitorEventHandler);
                        proxyInternal.setProperty(NetworkMonitorState.class, networkMonitorEventHandler);
						break;
				}
			}
		});
	}

	/**
	 * Protected; get is the normal entry point, and it keeps one factory per proxy.
	 */
	protected ManagerFactory(Proxy proxy) {
		commandRouter = (ProxyCommandRouter) proxy.getProperty(ProxyCommandRouter.class);
		commandRouter.setReadyListener(new ConnectionStatusListener() {
			@Override
			public void notifyStatusChanged(final Proxy proxy, final boolean ready) {
				// The settings lookup and the listener calls run on a new thread for each
				// notification, not on the router's calling thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (ready) {
							// When no deviceAuthId is configured, no check is made and the
							// notification goes straight to the listeners.
							final String deviceId = ProxyUtil.of(proxy).getOptions().deviceAuthId;
							if (deviceId != null) {
								boolean status = false;
								try {
									// Authentication passes only if the device's
									// "proxy.deviceAuthId" property exists and equals the
									// configured id exactly; a missing property, a mismatch or an
									// exception all count as failure.
									final Property value = getSettingsManager().getProperty("proxy.deviceAuthId");
									status = value != null && deviceId.equals(value.getValue());
								} catch (IOException | IllegalArgumentException e) {
									// treated as failed authentication
								}

								if (!status) {
									try {
										LOGGER.error("Device Authentication failed. Verify <deviceAuthId> value");
										// On failure the connector is shut down and the return
										// below keeps the listeners from ever hearing that the
										// connection was ready.
										ProxyUtil.of(proxy).getProxyConnector().shutdown();
									} catch (IOException | IllegalArgumentException e) {
										// ignore
									}
									return;
								}
							}
						}

						// Not-ready notifications skip the check and reach the listeners directly.
						for (final ConnectionStatusListener listener : listeners) {
							listener.notifyStatusChanged(proxy, ready);
						}
					}
				}).start();
			}
		});
		this.proxy = proxy;
	}

	/**
	 * The factory is stored on the proxy itself under the ManagerFactory key, so repeated calls
	 * with the same proxy return the same object.
	 */
	public static ManagerFactory get(Proxy proxy) {
		synchronized (instanceLock) {
			ProxyInternal proxyInternal = ProxyUtil.of(proxy);
			ManagerFactory manager = (ManagerFactory) proxy.getProperty(ManagerFactory.class);
			if (manager == null) {
				manager = new ManagerFactory(proxyInternal);
				proxyInternal.setProperty(ManagerFactory.class, manager);
			}
			return manager;
		}
	}

	@Override
	public boolean isConnectionReady() {
		return commandRouter.isConnectionReady();
	}

	@Override
	public void addConnectionStatusListener(final ConnectionStatusListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Each synchronized getter creates its manager at most once, so concurrent first calls share
	 * one instance.
	 */
	@Override
	public synchronized TaskManager getTaskManager() {
		if (taskManager == null) {
			taskManager = new TaskManagerImpl(commandRouter);
		}
		return taskManager;
	}

	@Override
	public synchronized SuiteManager getSuiteManager() {
		if (suiteManager == null) {
			// The suite manager also gets this factory, so it can reach the other managers.
			suiteManager = new SuiteManagerImpl(commandRouter, this);
		}
		return suiteManager;
	}

	@Override
	public synchronized I3TestManager getI3TestManager() {
		if (i3TestManager == null) {
			i3TestManager = new I3TestManagerImpl(commandRouter);
		}
		return i3TestManager;
	}

	@Override
	public synchronized SettingsManager getSettingsManager() {
		if (settingsManager == null) {
			settingsManager = new SettingsManagerImpl(commandRouter);
		}
		return settingsManager;
	}

	@Override
	public synchronized TransferManager getTransferManager() {
		if (transferManager == null) {
			transferManager = new TransferManagerImpl(commandRouter);
		}
		return transferManager;
	}

	/**
	 * Created on first call, like the other managers, and cached for later calls.
	 */
	public synchronized BlacklistManager getBlacklistManager() {
		if (blacklistManager == null) {
			blacklistManager = new BlacklistManagerImpl(commandRouter);
		}
		return blacklistManager;
	}

	@Override
	public synchronized KeyStoreManager getKeyStoreManager() {
		if (keyStoreManager == null) {
			try {
				// The keystore configuration name comes from the device setting "keystore.config"
				// and needs a working settings manager.
				keyStoreManager = KeyStoreManagerFactory.getKeyStoreManager(commandRouter, getSettingsManager().getStringProperty("keystore.config"));
			} catch (IllegalArgumentException | IOException e) {
				// On failure the field stays null, so this call returns null and the next call
				// tries again.
				LOGGER.error("Cannot receive KeyStoreManager", e);
			}
		}
		return keyStoreManager;
	}

	@Override
	public synchronized DeviceManager getDeviceManager() {
		if (deviceManager == null) {
			deviceManager = new DeviceManagerImpl(commandRouter, proxy);
		}
		return deviceManager;
	}

	@Override
	public synchronized FileInterface getFileManager() {
		if (fileManager == null) {
			fileManager = new FileManagerHost(commandRouter);
		}
		return fileManager;
	}

	@Override
	public synchronized MIDletSuiteStorageInterface getMIDletSuiteStorage() {
		if (midletSuiteStorageManager == null) {
			midletSuiteStorageManager = new MIDletSuiteStorageManagerHost(commandRouter, this);
		}
		return midletSuiteStorageManager;
	}

	@Override
	public synchronized SuiteRegistratorInterface getSuiteRegistrator() {
		if (suiteRegistratorManager == null) {
			// Shares the cached transfer manager, creating it first if needed.
			suiteRegistratorManager = new SuiteRegistratorHost(commandRouter, getTransferManager());
		}
		return suiteRegistratorManager;
	}

	@Override
	public synchronized APISettingsInterface getAPISettings() {
		if (apiSettingsManager == null) {
			apiSettingsManager = new APISettingsManagerHost(commandRouter);
		}
		return apiSettingsManager;
	}

    @Override
    public synchronized DynamicComponentStorageInterface getDynamicComponentStorage() {
        if (dynamicComponentStorageManager == null) {
            dynamicComponentStorageManager = new DynamicComponentManagerHost(commandRouter, this);
        }
        return dynamicComponentStorageManager;
    }

    @Override
    public synchronized ServicesStorageInterface getServicesStorage() {
        if (servicesStorageManager == null) {
            servicesStorageManager = new ServicesStorageManagerHost(commandRouter);
        }
        return servicesStorageManager;
    }

    @Override
    public synchronized AuthenticationProviderInterface getAuthenticationProvider() {
        if (authenticationProviderManager == null) {
            authenticationProviderManager = new AuthenticationProviderManagerHost(commandRouter);
        }
        return authenticationProviderManager;
    }

    @Override
    public synchronized JarReaderInterface getJarReader() {
        if (jarReaderManager == null) {
            // The only manager here built without the command router.
            jarReaderManager = new JarReaderHost();
        }
        return jarReaderManager;
    }

    @Override
    public OTANotificationProviderInterface getOTANotificationProvider() {
        if (otaNotificationProvider == null) {
            otaNotificationProvider = new OTANotificationProviderHost(commandRouter);
        }
        return otaNotificationProvider;
    }
}
