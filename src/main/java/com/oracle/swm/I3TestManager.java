package com.oracle.swm;

import java.io.IOException;

/**
 * Interface to run and manage I3Test process.
 */
public interface I3TestManager {

    /**
     * Start new I3Test process with specified params.
     *
     * @param params I3Test parameters
     * @param listener the listener to notify about state changes for the i3test process
     * @throws java.io.IOException when I/O occurs
     */
    void run(String[] params, I3TestStatusListener listener) throws IOException;

    /**
     * Cancels performing i3test process.
     *
     * @throws java.io.IOException when I/O occurs
     */
    void cancel() throws IOException;
}
