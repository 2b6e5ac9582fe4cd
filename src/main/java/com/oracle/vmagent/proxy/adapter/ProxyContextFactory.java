/*
 * Finds the ProxyContext whose version equals the requested one by scanning a static registry that
 * holds only the 8.1 context, version 1; any other version throws UnsupportedOperationException.
 */
package com.oracle.vmagent.proxy.adapter;

import java.util.ArrayList;
import java.util.List;

public class ProxyContextFactory {

    private static final List<ProxyContext> proxyContexts = new ArrayList<>(3);

    static {
        proxyContexts.add(new ProxyContext_8_1());
    }

    public static ProxyContext getProxyContext(int proxyVersion) {
        for (ProxyContext context : proxyContexts) {
            if (proxyVersion == context.proxyVerion()) {
                return context;
            }
        }
        throw new UnsupportedOperationException("Cannot find appropriate proxy context for runtime version: " + proxyVersion);
    }
}
