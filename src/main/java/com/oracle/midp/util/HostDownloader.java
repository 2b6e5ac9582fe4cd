package com.oracle.midp.util;

import com.oracle.midp.proxy.ProxyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * The helper class allowing to download JAD and JAR on host side.
 */
public class HostDownloader {

    private static final Logger LOGGER = Logger.getLogger(HostDownloader.class);

    /**
     * Downloads JAD and JAR (url to JAD passed as parameter). If the url does not point to a JAD, only the jar is loaded.
     *
     * @param jadUrl URL to JAD
     * @return byte array, containing jad and jar. If jad is absent at [0] saved null.
     */
    public static byte[][] downloadJadAndJar(String jadUrl) throws IOException {
        byte[] jad = null;
        String jarUrl;
        if (jadUrl.endsWith(".jad")) {
            LOGGER.debug("Getting JAD: " + jadUrl);
            jad = HostDownloader.loadResource(jadUrl);
            // get jar url from jad content
            jarUrl = getJarUrlFromJadContent(new ByteArrayInputStream(jad));
            LOGGER.debug("Got JAR url from JAD: " + jarUrl);
            if (jarUrl == null) {
                throw new IOException("MIDlet-Jar-URL attribute is not found in the JAD");
            }
            // jar url can be relative
            jarUrl = buildJarUrl(jadUrl, jarUrl);
            LOGGER.debug("Built full JAR url: " + jarUrl);
        } else {
            jarUrl = jadUrl;
        }
        //get jar file
        byte[] jar = HostDownloader.loadResource(jarUrl);
        return new byte[][]{jad, jar};
    }

    /**
     * Method loads resource based on the URL specified.
     * The method is able to load resources for HTTP and FILE protocols.
     *
     * @param url the url the resource should be loaded from
     * @return resource data
     * @throws IOException if resource cannot be loaded
     */
    public static byte[] loadResource(String url) throws IOException {
        // Credentials embedded in the URL are removed before schema detection and fetching, and
        // are used only for HTTP. A "file" URL drops them.
        String[] credentials = ProxyUtils.getCredentials(url);
        if (credentials != null) {
            url = ProxyUtils.removeCredentials(url);
            LOGGER.debug("Removing credentials from the url: " + url);
        }
        String schema = ProxyUtils.getURLSchema(url);
        //check url schema
        if (schema == null) {
            throw new IOException("can't detect url schema " + url);
        }

        // Any schema other than "file" goes through java.net.URL, so the schema must be one URL
        // can open.
        return "file".equals(schema) ? loadResourceFromFile(url) : loadResourceFromHttp(url, credentials);
    }

    /**
     * Method allows to load resource from file.
     *
     * @param url url specifying the resource
     * @return resource data
     * @throws IOException if file cannot be loaded
     */
    private static byte[] loadResourceFromFile(String url) throws IOException {
        try {
            url = url.indexOf("://") == -1 ? url : url.substring(url.indexOf("://") + 3);
            LOGGER.debug("Loading " + url + " file...");
            return readDataFromStream(new FileInputStream(url));
        } catch (IOException ex) {
            throw new IOException("can't load file " + url, ex);
        }
    }

    /**
     * Method loads resource from http location.
     *
     * @param url url the resource should be loaded from
     * @param credentials the credentials to access url
     * @return resource data
     * @throws IOException if url cannot be loaded
     */
    private static byte[] loadResourceFromHttp(String url, String[] credentials) throws IOException {
        try {
            if (credentials != null) {
                // Authenticator.setDefault replaces the JVM-wide default, so these credentials
                // stay in effect for later HTTP requests to the same host in the whole process.
                SwmAuthenticator authenticator = new SwmAuthenticator(credentials[0], credentials[1].toCharArray());
                authenticator.host = new URL(url).getHost();
                Authenticator.setDefault(authenticator);
            }
            LOGGER.debug("Loading " + url + " resource...");
            URL location = new URL(url);
            return readDataFromStream(location.openConnection().getInputStream());
        } catch (MalformedURLException ex) {
            // The MalformedURLException cause is not attached; only the message carries the URL.
            throw new IOException("malformed url " + url);
        } catch (IOException ex) {
            throw new IOException("can't load file from url " + url, ex);
        }
    }

    /**
     * Class represents authenticator that just returns specified credentials.
     * It's used to download resources from http locations.
     */
    private static class SwmAuthenticator extends Authenticator {

        private String username;
        private char[] password;
        private String host;

        public SwmAuthenticator(String username, char[] password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (host == null || !host.equalsIgnoreCase(getRequestingHost())) {
                return null;
            }
            return new PasswordAuthentication(username, password);
        }
    }

    /**
     * Method reads data from input stream by chunks.
     *
     * @param stream the stream to read from
     * @return the data
     * @throws IOException in case of errors
     */
    private static byte[] readDataFromStream(InputStream stream) throws IOException {
        BufferedInputStream bReader = null;
        try {
            bReader = new BufferedInputStream(stream);

            // data buffer to accumulate data
            ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream(1024);

            // data chunk
            byte[] chunk = new byte[1024];

            int chunkSize;
            // Reads until end of stream in 1024-byte chunks, so the whole resource is held in
            // memory. The stream is always closed, and close errors are ignored.
            while ((chunkSize = bReader.read(chunk)) != -1) {
                dataBuffer.write(chunk, 0, chunkSize);
            }

            return dataBuffer.toByteArray();
        } finally {
            try {
                if (bReader != null) {
                    bReader.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Method gets MIDlet-Jar-URL attribute or LIBlet-Jar-URL value from jad content.
     *
     * @param is jad stream
     * @return the value of MIDlet-Jar-URL or LIBlet-Jar-URL or null if there is no such attribute in the JAD
     * @throws IOException if any error occurred
     */
    private static String getJarUrlFromJadContent(InputStream is) throws IOException {
        try {
            String jarUrl = null;
            // get bufferReader to read jad from InputStream
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

            // read jad line by line and get jar url
            for (String str; (str = bufferReader.readLine()) != null;) {
                int index;

                if (str.startsWith("MIDlet-Jar-URL") || str.startsWith("LIBlet-Jar-URL")) {
                    index = str.indexOf(':') + 1;
                    // index 0 means there is no colon, and index equal to the length means nothing
                    // follows it; both are rejected.
                    if (index == 0 || index == str.length()) {
                        throw new IOException("Invalid JAD attribute: " + str);
                    }
                    jarUrl = str.substring(index).trim();
                    break;
                }
            }
            bufferReader.close();
            return jarUrl;

        } catch (IOException ex) {
            throw new IOException("can't parse jad content", ex);
        }
    }

    /**
     * Builds a full jar reference. If jar reference is not a full URL (relative reference) then it
     * is made absolute by using the jad url as a base one.
     *
     * @param jadUrl the jad url
     * @param jarReference the jar url or jar relative reference
     * @return the full jar reference
     * @throws MalformedURLException if the method cannot create a correct URL object
     */
    private static String buildJarUrl(String jadUrl, String jarReference) throws MalformedURLException {
        String jarUrl;
        // A reference containing "://" is taken as already absolute. Otherwise it is resolved
        // against the JAD's directory, as a URL or as a file path.
        if (!jarReference.contains("://")) {
            if (jadUrl.contains("://")) { // jadUrl is URL
                final URL jadURL = new URL(jadUrl);
                // get file part from URL including path and query
                final String jadFile = jadURL.getFile();

                String jarFile;
                if (jadFile.contains("/")) {
                    // Keeps the JAD path up to the last '/', so any query in the JAD URL is
                    // dropped. "/apps/game.jad?x=1" with "g.jar" gives "/apps/g.jar".
                    jarFile = jadFile.substring(0, jadFile.lastIndexOf('/')) + '/' + jarReference;
                } else {
                    jarFile = jarReference;
                }

                //create new URL
                jarUrl = new URL(jadURL.getProtocol(), jadURL.getHost(), jadURL.getPort(), jarFile).toString();
            } else {
                // parent-jad file case
                File jadFile = new File(jadUrl);
                File parent = jadFile.getParentFile();

                // File case: "/tmp/a/x.jad" with "y.jar" gives "/tmp/a/y.jar". An absolute JAR
                // path, or a JAD without a parent directory, is returned unchanged.
                if (parent != null && !new File(jarReference).isAbsolute()) {
                    jarUrl = new File(parent, jarReference).toString();
                } else {
                    jarUrl = jarReference;
                }
            }
        } else {  // jarUrl is URL
            jarUrl = jarReference;
        }
        return jarUrl;
    }
}
