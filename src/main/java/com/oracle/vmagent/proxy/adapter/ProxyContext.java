package com.oracle.vmagent.proxy.adapter;

/**
 * Describes how one proxy version is loaded and set up beside the current one.
 */
public interface ProxyContext {

    int proxyVerion();

    /**
     * Classes which are shared between the proxy versions, e.g. Options, ProxyConnector.
     *
     * @return array of full class names
     */
    String[] commonClasses();

    /**
     * Classes whose static initialize() method is called to set up subsystems for this proxy version.
     *
     * @return array of full class names
     */
    String[] initializedModules();
}
