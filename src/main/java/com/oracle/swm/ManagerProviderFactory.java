package com.oracle.swm;

import com.oracle.meep.adapter81.ManagerProviderAdapter;
import com.oracle.meep.reflection.MeepReflectionUtil;
import com.oracle.midp.swm.ManagerFactory;
import com.oracle.vmagent.proxy.Proxy;
import com.oracle.vmagent.proxy.adapter.ProxyAdapter;

/**
 * This class provides the method to retrieve the {@code ManagerProvider} instance based on proxy
 * parameter.
 */
public final class ManagerProviderFactory {

    private ManagerProviderFactory() {
    }

    /**
     * @param proxy the proxy
     * @return inner {@code ManagerProvider} depends on input proxy
     */
    public static ManagerProvider getManagerProvider(Proxy proxy) {
        // Adapter proxies get their provider by reflection through the handle's own class loader
        // and are wrapped. Any reflective failure is rethrown unchecked.
        if (proxy instanceof ProxyAdapter) {
            ProxyAdapter proxyAdapter = (ProxyAdapter)proxy;
            Object handle = proxyAdapter.getHandle();
            ClassLoader classLoader = proxyAdapter.getHandleClassLoader();
            try {
                Object adapter = MeepReflectionUtil.getManagerProvider(classLoader, handle);
                return new ManagerProviderAdapter(adapter);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // Other proxies use ManagerFactory directly.
            return ManagerFactory.get(proxy);
        }
    }
}
