package com.oracle.midp.proxy;

/**
 * Jad/jar download command. Sets a request to download data
 * on the host and returns it to the device
 *
 */
public class HostDownloadCommand extends ProxyCommand {
    /** url of content */
    public String url;

    /** filename to transfer file via transfer manager */
    public String filename;

    /** downloaded jad/jar data */
    public byte[] data;

    /** file size of the downloaded file */
    public int filesize;

    public HostDownloadCommand() {
    }

    public HostDownloadCommand(String contentUrl) {
        this(contentUrl, null);
    }

    /**
     * The request flavor is passed to ProxyCommand, as the other request constructors do.
     */
    public HostDownloadCommand(String contentUrl, String filename) {
        super(FLAVOR_REQUEST);
        this.url = contentUrl;
        this.filename = filename;
    }

    /**
     * The reply carries the data inline, and filename is not copied into it.
     */
    public HostDownloadCommand(HostDownloadCommand req, byte[] data, byte status) {
        super(req);
        this.url = req.url;
        this.data = data;
        this.status = status;
    }

    /**
     * The reply used when the file went through the transfer manager; filesize is 0 on failure.
     */
    public HostDownloadCommand(HostDownloadCommand req, int filesize, byte status) {
        super(req);
        this.url = req.url;
        this.filesize = filesize;
        this.status = status;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", url=").append(url).append(", ");
        sb.append(", filename=").append(filename).append(", ");
        sb.append((data != null) ? ("contains " + data.length + " bytes of") : "no");
        sb.append(" jad/jar data");
        return sb.toString();
    }
}
