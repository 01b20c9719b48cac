package com.dalretia.web_controllers.urlstatus;

import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota_interaction.ProtaController;
import com.dalretia.prota_interaction.ProtaStatus;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.ProtaHost;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlStatusBuilder {

    /**
     * String.matches must match the whole host: an optional label ending in a dot with no slash or
     * @, the Prota host with its dots escaped, then an optional path. If PROTA_HOST were a.b, then
     * a.b and x.y.a.b match, while xa.b and a.b.c do not.
     */
    String PROTA_SPACE_HOST_REGEX = "([^/@]*\\.)?" + Constants.PROTA_HOST.replace(".", "\\.") + "(/.*)?$";

    /**
     * Host listed here will be open in the web-view of app.
     */
    List<String> allowedHosts = new ArrayList<>(Arrays.asList(
            "device.vendor.example", "localhost", "space-app.example"));

    /**
     * Hosts checked by isInExternalHostList.
     */
    List<String> externalHosts = new ArrayList<>(Arrays.asList(
            "google.com"
    ));


    /**
     * Shared working state; parseProtaScheme may replace it with a fresh status for an unwrapped
     * weburl.
     */
    UrlStatus urlStatus;

    public static UrlStatus build(String url, String sourceKey) {
        UrlStatusBuilder builder = new UrlStatusBuilder();
        return builder.buildUrl(url, sourceKey);
    }

    public UrlStatus buildUrl(String url, String sourceKey) {
        // Only URLs from the request-event source are checked for analytics events.
        if (sourceKey.contentEquals(Constants.URL_SOURCE_REQUEST_EVENT)) {
            logFirebaseIfCan(url);
        }

        urlStatus = buildBaseUrlStatus(url, sourceKey);
        URI srcURI = urlStatus.getSourceURI();

        // getSourceURI returns null only when the source string failed URI parsing, so unparsable
        // input yields null, not a status.
        if (srcURI == null) return null;

        if (srcURI.getScheme().contentEquals("prota")) {
            parseProtaScheme();

        } else if (srcURI.getScheme().contentEquals("https") || srcURI.getScheme().contentEquals("http")) {
            parseHttpScheme();

        } else {
            parseOtherScheme();

        }

        return urlStatus;
    }

    private void logFirebaseIfCan(String url) {
        // Each of the three calls passes a regex, the URL, an event name and a parameter name to
        // FirebaseLogger. All three run whether or not an earlier one matched.
        FirebaseLogger.getSharedInstance()
                .checkAndSendEventFromStringWithRegex(
                        FirebaseLogger.RegExPattern.ftlPatternRegex.getValue(),
                        url,
                        Constants.FIREBASE_EVENT_FTL_STARTED,
                        Constants.FIREBASE_EVENT_PARAM_NODEID
                );

        FirebaseLogger.getSharedInstance()
                .checkAndSendEventFromStringWithRegex(
                        FirebaseLogger.RegExPattern.emailAccessPatternRegex.getValue(),
                        url,
                        Constants.FIREBASE_EVENT_OPEN_WITH_ACCESSLINK,
                        Constants.FIREBASE_EVENT_PARAM_NODEID
                );

        FirebaseLogger.getSharedInstance()
                .checkAndSendEventFromStringWithRegex(
                        FirebaseLogger.RegExPattern.selectNodePatternRegex.getValue(),
                        url,
                        Constants.FIREBASE_EVENT_SELECTING,
                        Constants.FIREBASE_EVENT_PARAM_APPNAME
                );
    }

    /**
     * If the URL is not a valid URI, the status keeps its source string and key but has empty
     * query maps.
     */
    private UrlStatus buildBaseUrlStatus(String url, String sourceKey) {
        UrlStatus urlStatus = new UrlStatus();

        try {
            urlStatus.sourceUrlString = url;
            urlStatus.sourceKey = sourceKey;

            URI srcURI = new URI(url);

            // The raw query keeps percent-escapes, so an encoded & or = inside a value does not
            // split it.
            if (srcURI.getRawQuery() != null) {
                urlStatus.sourceQueries = parseQueryString(srcURI.getRawQuery());

                // The nested "url" value is decoded once and parsed as a query string of its own.
                // For ?url=a%3D1%26ft%3Dx, sourceQueries holds url → a%3D1%26ft%3Dx, and the extra
                // map becomes {a: 1, ft: x}.
                String extraURLQueryString = urlStatus.sourceQueries.get("url");
                if (extraURLQueryString != null) {
                    urlStatus.sourceExtraQueriesFromUrlKey = parseQueryString(URLDecoder.decode(extraURLQueryString));
                }

                // The "json" value is decoded, then read as a JSON object.
                String extraJsonQueryString = urlStatus.sourceQueries.get("json");
                if (extraJsonQueryString != null) {
                    urlStatus.sourceExtraQueriesFromJsonKey = parseJsonQueryString(
                            URLDecoder.decode(extraJsonQueryString));
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return urlStatus;
    }

    /**
     * Values are not decoded here. For "a=1&b&c=&=d&e=f=g" the result is {a: 1, b: b, c: c}. A
     * bare key is stored as its own value, and split drops the empty part after "c=". "=d" has an
     * empty key and is dropped. "e=f=g" splits into three parts and is ignored. With a repeated
     * key, the last one wins.
     */
    private Map<String, String> parseQueryString(String queryString) throws URISyntaxException {
        Map<String, String> queriesMap = new HashMap<String, String>();

        String arrayQueries[] = queryString.split("&");
        for (String query : arrayQueries) {
            String key = "";
            String value = "";

            List<String> arrayKeyValue = new ArrayList<String>(Arrays.asList(query.split("=")));

            if (arrayKeyValue.size() == 2) {
                key = arrayKeyValue.get(0);
                value = arrayKeyValue.get(1);
            }

            if (arrayKeyValue.size() == 1) {
                key = arrayKeyValue.get(0);
                value = arrayKeyValue.get(0);
            }

            if (!key.isEmpty() && !value.isEmpty()) {
                queriesMap.put(key, value);
            }
        }

        return queriesMap;
    }

    private Map<String, String> parseJsonQueryString(String jsonQueryString) {
        @SuppressWarnings("unchecked") Map<String, String> jsonQueriesMap = Util.fromJson(jsonQueryString, Map.class);

        // A null result from fromJson becomes an empty map, so callers always get a map.
        if (jsonQueriesMap == null) {
            jsonQueriesMap = new HashMap<>();
        }

        return jsonQueriesMap;
    }

    private void parseProtaScheme() {
        URI srcURI = urlStatus.getSourceURI();

        if (srcURI.getHost().contentEquals("weburl")) {      // prota://weburl?url=
            urlStatus = buildBaseUrlStatus(urlStatus.sourceUrlString.substring("prota://weburl?url=".length()), urlStatus.sourceKey);
            parseHttpScheme();
            return;
        }

        // Only "openApp" or "openapp" match, because URI keeps the host's case; any other casing
        // falls through to a native API call.
        if (srcURI.getHost().contentEquals("openApp") || srcURI.getHost().contentEquals("openApp".toLowerCase())) {  // prota://openApp
            parseOpenAppLink();
            return;
        }

        // Every other prota host is treated as a native API call, and the URL is passed on
        // unchanged.
        parseNativeApiLink();
    }

    private void parseNativeApiLink() {
        urlStatus.finalUrlString = urlStatus.sourceUrlString;
        urlStatus.mode = UrlStatus.UrlMode.NativeApi;
        urlStatus.shouldOverrideRequest = true;
    }

    private void parseOpenAppLink() {
        urlStatus.mode = UrlStatus.UrlMode.OpenApp;
        urlStatus.shouldOverrideRequest = true;

        // Missing keys leave nodeId or appName null.
        urlStatus.nodeId = urlStatus.sourceQueries.get(Constants.NODE_ID);
        urlStatus.appName = urlStatus.sourceQueries.get(Constants.APP_NAME);
        // The source key is replaced, so later code sees this as an open-app request, whatever its
        // real source was.
        urlStatus.sourceKey = Constants.URL_SOURCE_OPENAPP;

        String urlQuery = urlStatus.sourceQueries.get("url");
        if (urlQuery != null) {
            // Taken from sourceQueries, so the value is still percent-encoded as it appeared in
            // the link.
            urlStatus.finalUrlString = urlQuery;

        } else {
            // Without an explicit url, ProtaController builds the app's address from the node id
            // and app name.
            urlStatus.finalUrlString = ProtaController.getSharedInstance().buildCasUrl(urlStatus.nodeId, urlStatus.appName);
        }

        if (urlStatus.sourceExtraQueriesFromUrlKey != null) {
            // Saves the ft token found in the nested url query, if there is one.
            parseAndPersistFingerPrint();
        }

        // while the node is not ready, open the space page instead
        ProtaStatus protaStatus = ProtaController.getSharedInstance().getProtaStatusFromStorage(urlStatus.nodeId);
        // Only a stored status with a non-null state other than "ready" redirects; a node with no
        // stored status keeps the app URL.
        if (protaStatus != null && protaStatus.state != null && !protaStatus.state.equals("ready")) {
            String randomText = Util.generateRandomStringWithLength(4);

            // The 4-character random value makes each generated URL different. The node id sits in
            // the fragment, which the browser does not send to the server.
            urlStatus.finalUrlString = Constants.HTTPS_PROTOCOL + ProtaHost.getHost() + "/?_=" + randomText + "#nid=" + urlStatus.nodeId;
            urlStatus.mode = UrlStatus.UrlMode.ProtaSpace;
        }
    }

    private void parseAndPersistFingerPrint() {
        String fingerPrintToken = urlStatus.sourceExtraQueriesFromUrlKey.get("ft");

        if (fingerPrintToken != null) {
            Storage.saveCustomObject(Constants.FINGERPRINT_TOKEN, fingerPrintToken);
        }
    }

    private void parseHttpScheme() {
        urlStatus.finalUrlString = urlStatus.sourceUrlString;

        if (Util.UrlChecker.isProtaAppCasPspaceUrl(urlStatus.finalUrlString, true)) {
        }

        // Replaces the final URL only when it does not already parse as a java.net.URL.
        urlStatus.finalUrlString = decodeHttpLinkIfNeed(urlStatus.finalUrlString);

        // HTTPS LINK 처리
        parseNormalUrl();

        // The open mode is read from the source URL's query. Any value other than the browser one
        // opens a popup.
        String externalOpenModeValue = urlStatus.sourceQueries.get(Constants.URL_OPEN_MODE_KEY);

        boolean isExternalProtaSpace = urlStatus.getFinalURI().getHost().matches(PROTA_SPACE_HOST_REGEX);

        // An explicit open mode is applied first; the host rules below apply only when it is
        // absent.
        if (externalOpenModeValue != null) {
            if (externalOpenModeValue.contentEquals(Constants.URL_OPEN_ON_BROWSER)) {
                parseExternalUrl();

            } else {
                parsePopupUrl();

            }
        } else {
            if (urlStatus.sourceUrlString.contentEquals("about:blank")) {
                parseNormalUrl();

                // 외부 호스트 처리
            } else if (urlStatus.finalUrlString.startsWith("http://info.vendor.example")) {
                // A fixed http address prefix is always handed to the external browser.
                parseExternalUrl();

            } else if (!allowedHosts.contains(urlStatus.getFinalURI().getHost()) && !isExternalProtaSpace) {
                // Host matching against allowedHosts is exact, so a subdomain of an allowed host
                // opens as a popup unless it matches the Prota space pattern. Hosts that pass
                // either test stay Normal.
                parsePopupUrl();

            }
        }
    }

    private boolean isInExternalHostList(String host) {
        boolean isInExternalHost = false;

        for (String externalHost : externalHosts) {
            // This is a substring test, not a suffix test, so mail.google.com counts as external.
            if (host.contains(externalHost)) {
                isInExternalHost = true;
                break;
            }
        }

        return isInExternalHost;
    }

    // decodes the link only when it is not a valid URL as it is
    private String decodeHttpLinkIfNeed(String urlString) {
        String finalURLString = urlString;

        try {
            // Constructing the URL is only a validity check; the object is discarded.
            new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            try {
                finalURLString = URLDecoder.decode(urlString, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                finalURLString = urlString;
            }
        }

        return finalURLString;
    }

    /**
     * Normal loads stay in the current WebView, so the request is not overridden.
     */
    private void parseNormalUrl() {
        urlStatus.mode = UrlStatus.UrlMode.Normal;
        urlStatus.shouldOverrideRequest = false;
    }

    /**
     * Popup and External both take the request away from the current WebView; the mode tells
     * callers where it goes.
     */
    private void parsePopupUrl() {
        urlStatus.mode = UrlStatus.UrlMode.Popup;
        urlStatus.shouldOverrideRequest = true;
    }

    private void parseExternalUrl() {
        urlStatus.mode = UrlStatus.UrlMode.External;
        urlStatus.shouldOverrideRequest = true;
    }

    /**
     * Schemes such as mailto: or tel: go to External with the URL unchanged.
     */
    private void parseOtherScheme() {
        urlStatus.finalUrlString = urlStatus.sourceUrlString;

        parseExternalUrl();
    }
}
