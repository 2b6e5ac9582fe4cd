/*
 * AMSIOException that keeps the reason, message and cause of the exception it wraps and adds the
 * install state of the installer whose I/O failed.
 */
package com.sun.midp.installer;

import com.sun.midp.main.AMSIOException;

public class InstallIOException extends AMSIOException {

    private InstallState installState;

    public InstallIOException(InstallState installState, AMSIOException ame) {
        super(ame.getReason(), ame.getMessage(), ame.getCause());

        this.installState = installState;
    }

    public InstallState getInstallState() {
        return installState;
    }
}
