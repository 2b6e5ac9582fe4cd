/*
 * Host-side placeholder. getInstance trips an assertion when assertions are enabled and otherwise
 * returns null, and requestHostDownload ignores its arguments and does nothing.
 */
package com.oracle.midp.proxy;

import com.sun.midp.installer.DownloadJob;

import java.io.IOException;

/**
 * Host-side stub; host downloads are not dispatched from here
 *
 */
public class HostDownloadDispatcher {

    public static synchronized HostDownloadDispatcher getInstance() {
        assert false: "HostDownloadDispatcher is not designed for using on host";
        return null;
    }

    public void requestHostDownload(DownloadJob job, HostDownloadStatusListener statusListener)
            throws IllegalArgumentException, IOException {
    }

}
