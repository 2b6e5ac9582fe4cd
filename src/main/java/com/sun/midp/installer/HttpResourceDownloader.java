/*
 * Downloads a JAD or JAR over HTTP through URLConnection. Each job states which media types are
 * acceptable, whether an Accept header is sent and whether a missing media type is tolerated. It
 * also states which error code each failure maps to. downloadResource applies these rules, adds
 * credentials from the installer state when both username and password are set, records the
 * charset of a JAD, and copies the body into the job's output stream.
 */
package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.main.AMSIOException;
import com.sun.midp.midletsuite.InstallInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

class HttpResourceDownloader extends ResourceDownloaderBase {
    /**
     * Chunk size passed to transferData for each read.
     */
    private static final int MAX_DL_SIZE = 1024;
    
    private String url;
    
    /**
     * Supplies the username and password only to challenges from the host stored in host; while
     * host is null, or for any other host compared case-insensitively, it answers null.
     */
    private static class SwmAuthenticator extends Authenticator {
        private String username;
        private String password;
        private String host;
        
        public SwmAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }
    
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (host == null || !host.equalsIgnoreCase(getRequestingHost())) {
                return null;
            }
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }

    HttpResourceDownloader(InstallerState state, InstallInfo info,
                           OTANotificationProviderInterface otaNotifier,
                           String url, boolean hostDownload) {
        // Host download is always turned off here, whatever the caller passes.
        super(otaNotifier, false);
        this.state = state;
        this.info = info;
        this.url = url;
    }

    @Override
    public void stopDownloading() {
        // do nothing
    }

    @Override
    public DownloadJob createJadDownloadJob(String url) {
        // A JAD must arrive as the descriptor media type; no Accept header is sent, and the
        // one-element encoding array receives the response charset.
        String[] acceptableTypes = {InstallData.JAD_MT};
        String[] encoding = new String[1];

        return new HttpDownloadJob(url, InstallListener.DOWNLOADING_JAD,
                InstallListener.DOWNLOADED_1K_OF_JAD, acceptableTypes, false, false,
                encoding, InstallerErrorCodes.INVALID_JAD_URL,
                InstallerErrorCodes.JAD_SERVER_NOT_FOUND,
                InstallerErrorCodes.JAD_NOT_FOUND,
                InstallerErrorCodes.INVALID_JAD_TYPE);
    }

    @Override
    public DownloadJob createJarDownloadJob(String url) {
        // A JAR may carry either JAR media type or none at all; both types are sent in the Accept
        // header and no charset is captured.
        String[] acceptableTypes = {
            InstallData.JAR_MT_1,
            InstallData.JAR_MT_2
        };

        return new HttpDownloadJob(url, InstallListener.DOWNLOADING_JAR,
                InstallListener.DOWNLOADED_1K_OF_JAR, acceptableTypes, true, true,
                null, InstallerErrorCodes.INVALID_JAR_URL,
                InstallerErrorCodes.JAR_SERVER_NOT_FOUND,
                InstallerErrorCodes.JAR_NOT_FOUND,
                InstallerErrorCodes.INVALID_JAR_TYPE);
    }
    
    @Override
    int downloadResource(DownloadJob curDownload) throws AMSIOException {
        // Only HTTP jobs are served; any other job transfers nothing and reports 0 bytes.
        if (!(curDownload instanceof HttpDownloadJob)) {
            return 0;
        }
        HttpDownloadJob httpDownload = (HttpDownloadJob) curDownload;
    
        state.beginTransferDataStatus =
                httpDownload.getBeginTransferStatusCode();
        state.transferStatus = httpDownload.getOngoingTransferStatusCode();
        try {
            URLConnection connection =
                    new URL(httpDownload.getDownloadUrl()).openConnection();
            if (state.username != null && state.password != null
                    && connection instanceof HttpURLConnection) {
                // Only this connection answers challenges, and only from the download's host.
                SwmAuthenticator auth = new SwmAuthenticator(state.username, state.password);
                auth.host = connection.getURL().getHost();
                ((HttpURLConnection) connection).setAuthenticator(auth);
            }
            if (httpDownload.isSendAcceptableTypes()) {
                // Types are joined with a comma and a space, giving "application/java,
                // application/java-archive" for a JAR.
                connection.setRequestProperty("Accept",
                        String.join(", ", httpDownload.getAcceptableTypes()));
            }
            try (BufferedInputStream buffInput =
                    new BufferedInputStream(connection.getInputStream())) {
                // The response's media type must be one of the job's, or absent where the job
                // allows that; a charset parameter fills the job's encoding slot.
                String contentType = connection.getContentType();
                // Example: "text/vnd.sun.j2me.app-descriptor; charset="UTF-8"" splits into the
                // type, which is trimmed, lower-cased and matched against JAD_MT, and a parameter
                // that leaves UTF-8 in encoding[0] once its quotes are removed.
                String[] typeAndParameters = contentType == null ? null : contentType.split(";");
                if (typeAndParameters == null ? !httpDownload.isAllowNoMediaType()
                        : !Arrays.asList(httpDownload.getAcceptableTypes())
                                .contains(typeAndParameters[0].trim().toLowerCase())) {
                    throw AMSIOException.newException(httpDownload.getInvalidMediaTypeCode(),
                            httpDownload.getDownloadUrl(), null);
                }
                String[] encoding = httpDownload.getEncoding();
                for (int i = 1; encoding != null && i < typeAndParameters.length; i++) {
                    String parameter = typeAndParameters[i].trim();
                    if (parameter.toLowerCase().startsWith("charset=")) {
                        // The 8 skipped characters are the "charset=" prefix; a later charset
                        // parameter overwrites an earlier one.
                        encoding[0] = parameter.substring(8).replace("\"", "");
                    }
                }
                return transferData(buffInput, httpDownload.getOutputStream(), MAX_DL_SIZE);
            }
        } catch (AMSIOException ae) {
            // Errors that already carry a code, such as the media-type rejection, are rethrown
            // unchanged.
            throw ae;
        } catch (MalformedURLException mue) {
            // MalformedURLException is an IOException, so it is caught ahead of the general branch
            // to get the invalid-URL code; every other I/O failure is reported with the
            // server-not-found code.
            throw AMSIOException.newException(
                    httpDownload.getInvalidUrlCode(),
                    httpDownload.getDownloadUrl(), mue);
        } catch (IOException ie) {
            throw AMSIOException.newException(
                    httpDownload.getServerNotFoundCode(),
                    httpDownload.getDownloadUrl(), ie);
        }
    }

    @Override
    public boolean providesJad() {
        return url.toLowerCase().endsWith(".jad");
    }

    @Override
    protected int getErrorCodeForFailedInput() {
        return InstallerErrorCodes.IO_NETWORK_ERROR;
    }

}
