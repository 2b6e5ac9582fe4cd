/*
 * Describes the version 1 proxy: the class names its loader must take from the parent so objects
 * pass between loaders as the same types, and the classes to initialize.
 */
package com.oracle.vmagent.proxy.adapter;

class ProxyContext_8_1 implements ProxyContext {
    @Override
    public int proxyVerion() {
        // Matched by ProxyContextFactory, and ClassLoaderFactory asks for it when building the
        // version 1 loader.
        return 1;
    }

    @Override
    public String[] commonClasses() {
        // Names must be binary names with $ for nested types, since they are compared exactly with
        // the name asked of the loader. A type used in a reflective call by ProxyAdapter but
        // missing here would be defined separately by the child loader, and passing this side's
        // object would fail with an argument type mismatch. Repeated entries do no harm because
        // the list is only searched.
        return new String[]{
                //LOGGING
                "org.apache.log4j.Logger",

                "com.oracle.vmagent.util.Logger",
                //proxy enums etc
                "com.oracle.vmagent.proxy.ProxyConnector",
                "com.oracle.vmagent.proxy.SocketConnector",
                "com.oracle.vmagent.proxy.FlightRecorderConnector",
                "com.oracle.vmagent.proxy.CommPortConnector",
                "com.oracle.vmagent.proxy.SocketConnector",
                "com.oracle.vmagent.proxy.SocketConnector",
                "com.oracle.vmagent.proxy.ServerSocketConnector",
                "com.oracle.vmagent.proxy.Options",
                "com.oracle.vmagent.proxy.Options$OutputType",
                "com.oracle.vmagent.proxy.transport.AgentTransport",
                "com.oracle.vmagent.util.Statistics",
                "com.oracle.vmagent.proxy.transport.TimestampListener",

                //command
                "com.oracle.midp.cli.commands.Command",
                "com.oracle.midp.cli.OutputWriter",

                //SWM
                "com.oracle.swm.Suite",
                "com.oracle.swm.SuiteType",
                "com.oracle.swm.SuiteState",
                "com.oracle.swm.SuiteStateFlag",
                "com.oracle.swm.SuiteManager",
                "com.oracle.swm.SuiteListener",
                "com.oracle.swm.SuiteInstaller",
                "com.oracle.swm.SuiteInstallStage",
                "com.oracle.swm.SuiteInstallListener",

                "com.oracle.swm.SuiteManagementTracker",
                "com.oracle.swm.InstallErrorCodes",
                "com.oracle.swm.Task",
                "com.oracle.swm.TaskStatus",
                "com.oracle.swm.TaskManager",
                "com.oracle.swm.TaskListener",

                //PROPERTIES
                "com.oracle.configuration.PropertyType",

                "com.oracle.vmagent.proxy.RecordHandler",

                //netmon
                "com.sun.kvem.netmon.NetworkMonitorState",
                "com.sun.kvem.netmon.NetworkMonitorEventListener",

                //resource info
                "com.oracle.vmagent.proxy.resource.ResourceInfoListener",
                "com.oracle.vmagent.proxy.resource.ResourceInfo",

                //profiler
                "com.oracle.vmagent.proxy.ProfilerStatusListener",
                "com.oracle.vmagent.proxy.ProfilerStatusListener$ProfilerType",
                "com.oracle.vmagent.proxy.ProfilerStatusListener$ProfilerStatus",

        };
    }

    @Override
    public String[] initializedModules() {
        // Each named class needs a static no-argument initialize method; a fresh array is returned
        // on every call.
        return new String[]{
                "com.oracle.swm.ManagerFactory",
        };
    }
}
