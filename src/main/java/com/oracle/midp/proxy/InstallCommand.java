/*
 * Carries suite installation traffic between host and device. Request constructors set the request
 * flavor, record the host file separator, and take a URL, raw jar bytes with a hash, or jad and
 * jar bytes. Response constructors copy the request's base fields, url and hash, then mark the
 * reply as a progress stage or a final result. A separate constructor wraps a suite in a
 * notification, and toString appends only the fields that are set.
 */
package com.oracle.midp.proxy;

import com.oracle.swm.Suite;

/** Install command */
public class InstallCommand extends ProxyCommand {

    /**
     * These are the values of responseType; the default zero means the command is neither kind of
     * response.
     */
    public static final int RESPONSE_STAGE = 1;
    public static final int RESPONSE_FINISH = 2;

    /** url to install suite from */
    public String url;
    public byte[] jadData;
    public byte[] jarData;
    public int hash;
    public boolean downloadOnHost;
    public char hostSeparatorChar;
    public String username;
    public char[] password;

    /** type of response received in case of RESPONSE_CMD */
    public int responseType;
    /** stage in case of RESPONSE_CMD */
    public int stage;
    /** percentage in case of RESPONSE_CMD */
    public int percentage;

    /** installer error code when response is not OK */
    public int installerErrorCode;
    // in case of OK response
    /** suite */
    public Suite suite;
    // in case if error response
    /** error details */
    public String errorDetails;

    public boolean autostartDisabled;

    public InstallCommand() {
    }

    /**
     * Install command ctor
     * @param url url to install suite from
     */
    public InstallCommand(String url) {
        this(url, false);
    }

    protected InstallCommand(int flavor) {
        super(flavor);
        // Only the request constructors reach this line, so the no-arg, response and notification
        // constructors leave hostSeparatorChar as the default char value.
        hostSeparatorChar = System.getProperty("file.separator").charAt(0);
    }

    public InstallCommand(String url, boolean downloadOnHost) {
        this(FLAVOR_REQUEST);
        this.url = url;
        this.downloadOnHost = downloadOnHost;
    }

    public InstallCommand(byte[] jarData, int hash) {
        this(FLAVOR_REQUEST);
        this.jarData = jarData;
        this.hash = hash;
    }

    public InstallCommand(byte[] jadData, byte[] jarData, String url) {
        this(FLAVOR_REQUEST);
        this.jadData = jadData;
        this.jarData = jarData;
        this.url = url;
    }

    public InstallCommand(InstallCommand request, int stage, int percentage) {
        this(request);
        // Progress replies always carry STATUS_INPROGRESS; for example, stage 2 at 40 percent
        // prints ", stage=2, complete=40%".
        this.status = STATUS_INPROGRESS;
        this.responseType = RESPONSE_STAGE;
        this.stage = stage;
        this.percentage = percentage;
    }

    /**
     * Final replies take status, suite, error code and details as given. The jad and jar buffers,
     * credentials and downloadOnHost are not carried over from the request.
     */
    public InstallCommand(InstallCommand request, byte status, Suite suite, int installerError, String details) {
        this(request);
        this.status = status;
        this.responseType = RESPONSE_FINISH;
        this.suite = suite;
        this.installerErrorCode = installerError;
        this.errorDetails = details;
    }
    /**
     * Uses the notification flavor, unlike the install requests, which use the request flavor.
     */
    public InstallCommand(Suite suite) {
        super(FLAVOR_NOTIFICATION);
        this.suite = suite;
    }

    /**
     * Beyond the base fields, only url and hash are copied, so buffers, username and password stay
     * null in responses.
     */
    private InstallCommand(InstallCommand request) {
        super(request);
        this.url = request.url;
        this.hash = request.hash;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        if (url != null) {
            sb.append(", install from=").append(url);
        }
        if (jadData != null) {
            sb.append(", jad buffer size=").append(jadData.length);
        }
        if (jarData != null) {
            sb.append(", jar buffer size=").append(jarData.length);
        }
        // The hash prints in hex, so 255 becomes "ff"; a zero hash counts as unset and is omitted.
        if (hash != 0) {
            sb.append(", jar hash=").append(Integer.toHexString(hash));
        }
        // Only the presence of a username is shown; neither the username nor the password value is
        // printed.
        if (username != null) {
            sb.append(", user name is specified");
        }
        if (responseType == RESPONSE_STAGE) {
            sb.append(", stage=").append(stage);
            sb.append(", complete=").append(percentage).append("%");
        } else if (responseType == RESPONSE_FINISH) {
            sb.append(" installation error code=").append(installerErrorCode);
            sb.append((errorDetails != null)? (", " + errorDetails) : "");
            sb.append((suite != null)? (", suite=" + suite) : "");
        }
        return sb.toString();
    }
}
