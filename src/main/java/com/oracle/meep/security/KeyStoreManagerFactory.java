package com.oracle.meep.security;

import com.oracle.meep.security.platform.KeyStoreManagerImpl;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

/**
 * Maps a keystore type string to a KeyStoreManager bound to the given router.
 */
public class KeyStoreManagerFactory {
    
    // Supported keystore type 
    public static final String NATIVE_SIDE_KEYSTORE         = "platform";
    
    
    /**
     * Instantiates concrete KeyStoreManager based on manager type specified
     */
    public static KeyStoreManager getKeyStoreManager(ProxyCommandRouter router, String type) {

        // A null type yields null rather than a manager, so callers must check the result.
        if (type == null)
            return null;

        // Any non-null value other than exactly "platform" gets the restricted implementation.
        return (type.equals(NATIVE_SIDE_KEYSTORE)) ? new KeyStoreManagerImpl(router) : new com.oracle.meep.security.restricted.KeyStoreManagerImpl(router);
    }
}
