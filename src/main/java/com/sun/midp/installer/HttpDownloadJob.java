package com.sun.midp.installer;

/**
 * OTA data download job configured for HTTP connection. Each content type
 * of the downloading resource has its own set of acceptable types and
 * error status codes.
 *
 */
class HttpDownloadJob extends DownloadJob {

    /**
     * The acceptable types, the no-media-type flag and the error codes control how a response is
     * judged for this kind of resource.
     */
    String[] acceptableTypes;

    boolean sendAcceptableTypes;

    boolean allowNoMediaType;

    /**
     * For the JAD this is a one-element array that receives the response's charset; the JAR job
     * passes null.
     */
    String[] encoding;

    int invalidUrlCode;

    int serverNotFoundCode;

    int invalidMediaTypeCode;

    HttpDownloadJob(final String downloadUrl, int beginTransferStatusCode,
            int ongoingTransferStatusCode, String[] acceptableTypes,
            boolean sendAcceptableTypes, boolean allowNoMediaType,
            String[] encoding, int invalidUrlCode, int serverNotFoundCode, int resourceNotFoundCode,
            int invalidMediaTypeCode) {
        
        super(downloadUrl, beginTransferStatusCode, ongoingTransferStatusCode, resourceNotFoundCode);

        this.acceptableTypes = acceptableTypes;

        this.sendAcceptableTypes = sendAcceptableTypes;

        this.allowNoMediaType = allowNoMediaType;

        this.encoding = encoding;

        this.invalidUrlCode = invalidUrlCode;

        this.serverNotFoundCode = serverNotFoundCode;

        this.invalidMediaTypeCode = invalidMediaTypeCode;
    }

    String[] getAcceptableTypes() {
        return acceptableTypes;
    }

    boolean isSendAcceptableTypes() {
        return sendAcceptableTypes;
    }

    boolean isAllowNoMediaType() {
        return allowNoMediaType;
    }

    @Override
    String[] getEncoding() {
        return encoding;
    }

    int getInvalidUrlCode() {
        return invalidUrlCode;
    }

    int getServerNotFoundCode() {
        return serverNotFoundCode;
    }

    int getInvalidMediaTypeCode() {
        return invalidMediaTypeCode;
    }
}
