package com.sun.midp.installer;

/**
 * Download job capable of delivering requested resource content
 * from memory to the installer.
 */
class MemoryDownloadJob extends DownloadJob {

    /**
     * Instantiates download job using resource type (JAD or JAR)
     * and its limit.
     * @param url url to download from
     * @param statusCodeBase code which represents the download
     * job targeted resource type
     * @param resourceNotFoundCode code used when the resource is missing.
     */
    MemoryDownloadJob(String url, int statusCodeBase, int resourceNotFoundCode) {
        // The end status code is always base + 1: a JAD job (base 1) ends with 2, and a JAR job
        // (base 3) ends with 4.
        super(url, statusCodeBase, statusCodeBase + 1, resourceNotFoundCode);
    }

}
