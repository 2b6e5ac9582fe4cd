/*
 * Checked I/O exception declared by SuiteManager.removeSuite when a locked Suite cannot be
 * removed.
 */
package com.oracle.swm;

import java.io.IOException;

/**
 * An IOException for SuiteLockedException.
 */
@SuppressWarnings("serial")
public class SuiteLockedException extends IOException {

    public SuiteLockedException() {
    }

    public SuiteLockedException(String detail) {
        super(detail);
    }
}
