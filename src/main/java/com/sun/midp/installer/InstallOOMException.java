package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;

/**
 * Signals an out of memory error during installation.
 * If additional details on this exception are required, use methods from base
 * class InvalidJadException
 *
 */
public class InstallOOMException extends InvalidJadException {

    public InstallOOMException() {
        // Reason code 103 is fixed for every out-of-memory failure.
        super(InstallerErrorCodes.OTHER_ERROR);
    }

    /**
     * Provide string description for this exception.
     */
    @Override
    public String toString() {
        // Example output: "Out of memory error, reason: 103 (<code text>)", followed by the extra
        // data when present.
        String str = "Out of memory error, reason: " + getReason();
        str += " (" + InstallerErrorMessages.getCodeAsString(
                getReason()) + ")";

        if (getExtraData() != null) {
            str += ", extra data: " + getExtraData();
        }

        return str;
    }
}
