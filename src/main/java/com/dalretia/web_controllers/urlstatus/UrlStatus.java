/*
 * A holder for the result of classifying one URL. It keeps the source string and source key, the
 * final URL to load, node and app identifiers, the parsed query maps, the chosen UrlMode and
 * whether the WebView's request should be overridden. All fields are public and mutable, and
 * UrlStatusBuilder fills them in. The getters parse the stored strings on every call and return
 * null when parsing fails, after printing the stack trace.
 */
package com.dalretia.web_controllers.urlstatus;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class save WebView URL status.
 */
public class UrlStatus {
    public enum UrlMode {
        NativeApi,
        OpenApp,
        Popup,
        External,
        Normal,
        ProtaSpace,
    }

    public String sourceUrlString;
    public String sourceKey;
    public String finalUrlString;

    public String nodeId;
    public String appName;

    /**
     * Every map starts empty, so readers can call get on it even when no query was parsed.
     */
    public Map<String, String> fragments = new HashMap<String, String>();
    public Map<String, String> sourceQueries = new HashMap<String, String>();
    public Map<String, String> sourceExtraQueriesFromUrlKey = new HashMap<String, String>();
    public Map<String, String> sourceExtraQueriesFromJsonKey = new HashMap<String, String>();

    public Map<String, String> extraQueriesFromOriginalUrlQueries = new HashMap<String, String>();

    /**
     * Defaults to a normal in-app load that is not overridden, until a parse step changes both
     * fields.
     */
    public UrlMode mode = UrlMode.Normal;
    public boolean shouldOverrideRequest = false;

    public URI getSourceURI() {
        URI uri = null;
        try {
            uri = new URI(sourceUrlString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return uri;
    }

    public URI getFinalURI() {
        URI uri = null;
        try {
            uri = new URI(finalUrlString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return uri;
    }

    public URL getFinalURL() {
        URL url = null;
        try {
            // Unlike getFinalURI, this decodes percent-escapes first with the platform default
            // charset. "%3A" becomes ":", and "+" becomes a space.
            url = new URL(URLDecoder.decode(finalUrlString));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    public String getAppKey() {
        // With nodeId "n1" and appName "a" this gives "n1/a"; a null part shows up as the text
        // "null".
        return nodeId + "/" + appName;
    }
}
