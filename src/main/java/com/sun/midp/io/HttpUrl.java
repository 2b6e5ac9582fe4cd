package com.sun.midp.io;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A parsed absolute or relative URL. The public fields may be changed; toString rebuilds the URL
 * from them.
 */
public class HttpUrl {
    /** Scheme, or null for a relative URL */
    public String scheme;
    /** Authority (user data, host and port), or null */
    public String authority;
    /** User data before the '@' of the authority, or null */
    public String userdata;
    /** Host name, or null */
    public String domain;
    /** Path, never null */
    public String path;
    /** Query without the '?', or null */
    public String query;
    /** Fragment without the '#', or null */
    public String fragment;

    /**
     * Parses a URL.
     *
     * @param url absolute or relative URL
     * @exception IllegalArgumentException if the URL is malformed
     */
    public HttpUrl(String url) {
        try {
            set(new URI(url));
        } catch (URISyntaxException e) {
            // The URISyntaxException becomes the unchecked IllegalArgumentException, and its
            // message is kept.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Resolves this relative URL against a base URL.
     *
     * @param baseUrl absolute URL to resolve against
     * @exception IllegalArgumentException if the base URL is malformed
     */
    public void addBaseUrl(String baseUrl) {
        try {
            set(new URI(baseUrl).resolve(new URI(toString())));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void set(URI uri) {
        scheme = uri.getScheme();
        // Raw forms keep the %-escapes, so toString gives back the same text that was parsed.
        authority = uri.getRawAuthority();
        userdata = uri.getRawUserInfo();
        // This is null when the authority is not a plain host name and port.
        domain = uri.getHost();
        path = uri.isOpaque() ? uri.getRawSchemeSpecificPart() : uri.getRawPath();
        query = uri.getRawQuery();
        fragment = uri.getRawFragment();
    }

    /**
     * Rebuilds the URL from the fields.
     *
     * @return the URL
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        if (authority != null) {
            sb.append("//").append(authority);
        }
        // The path is appended unchanged and never null, so "null" is never written.
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }
}
