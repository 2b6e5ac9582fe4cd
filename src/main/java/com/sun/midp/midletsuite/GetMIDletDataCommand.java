/*
 * Proxy command requesting a suite's stored data by vendor and name; the reply copies both keys
 * and adds the data and a return code for the caller.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class GetMIDletDataCommand extends ProxyCommand {
    /** Suite's vendor */
    public String vendor;

    /** Suite's Name */
    public String name;

    /** Serialized data */
    public MIDletSuiteData data;
    
    /** caller return error code */
    public int returnCode;

    public GetMIDletDataCommand() {
    }

    public GetMIDletDataCommand(String vendor, String name) {
        super(FLAVOR_REQUEST);
        this.vendor = vendor;
        this.name = name;
    }

    /**
     * Reply constructor: the request's vendor and name are kept so that the reply still identifies
     * the suite.
     */
    public GetMIDletDataCommand(GetMIDletDataCommand command, MIDletSuiteData data, int returnCode) {
        super(command);
        this.vendor = command.vendor;
        this.name = command.name;
        this.data = data;
        this.returnCode = returnCode;
    }
}
