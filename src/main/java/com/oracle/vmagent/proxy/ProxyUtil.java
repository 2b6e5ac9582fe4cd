package com.oracle.vmagent.proxy;

import org.apache.log4j.Logger;

public class ProxyUtil {
    private static final Logger log = Logger.getLogger(ProxyUtil.class);

    private ProxyUtil() {
    }

    /**
     * Convert a proxy to ProxyInternal
     *
     * @param proxy
     * @return the same proxy as ProxyInternal
     */
    public static ProxyInternal of(Proxy proxy) {
        // Throws ClassCastException instead of returning null. A null proxy fails with
        // NullPointerException at getClass().
        if (proxy instanceof ProxyInternal) {
            return (ProxyInternal) proxy;
        }
        String s = "'proxy' isn't an instance of ProxyInternal: " + proxy.getClass();
        log.debug(s);
        throw new ClassCastException(s);
    }
}
