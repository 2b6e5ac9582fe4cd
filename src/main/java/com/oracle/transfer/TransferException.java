/*
 * Checked I/O exception that TransferManager methods declare when the server does not allow an
 * operation.
 */
package com.oracle.transfer;

import java.io.IOException;

/**
 * An IOException for TransferException.
 */
@SuppressWarnings("serial")
public class TransferException extends IOException {

    public TransferException() {
    }

    public TransferException(String detail) {
        super(detail);
    }
}
