package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;
import com.sun.midp.installer.InstallData;

/**
 * Request to store the suite described by data on the device; the reply carries the stored suite
 * ID, or on failure the error type (0 runtime, 1 invalid JAD, 2 security, 3 file I/O, 4 locked),
 * code and message.
 */
public class StoreSuiteCommand extends ProxyCommand {
    /** Install data of the suite; jarFilename names the JAR already put on the device */
    public InstallData data;
    /** ID of the stored suite */
    public int suiteId;
    /** Error type when status is not 1 */
    public int errorType;
    /** Error code for an invalid JAD */
    public int errorCode;
    /** Error message */
    public String errorMessage;

    public StoreSuiteCommand() {
    }

    public StoreSuiteCommand(InstallData data) {
        super(FLAVOR_REQUEST);
        this.data = data;
    }

    /**
     * Reply form: status 1 means stored as suiteId, otherwise errorType picks the failure.
     */
    public StoreSuiteCommand(
            StoreSuiteCommand command,
            byte status,
            int suiteId,
            int errorType,
            int errorCode,
            String errorMessage) {
        super(command);
        this.status = status;
        this.suiteId = suiteId;
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
