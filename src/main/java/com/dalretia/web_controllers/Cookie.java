/*
 * Persists and restores the WebView cookies for the host from ProtaHost, and adds
 * device-identifying cookies the web page can read. A lazily created single instance wraps the
 * process-wide CookieManager with cookie acceptance switched on. saveAllCookies writes the host's
 * cookie header string to Storage, and loadAllCookies splits it back into single cookies.
 */
package com.dalretia.web_controllers;

import android.util.Log;
import android.webkit.CookieManager;

import com.dalretia.nativeapi.device.Device;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cookie {
    private static Cookie sharedInstance;

    String TAG = Cookie.class.getSimpleName();
    List<Cookie> cookies = new ArrayList<>();
    CookieManager cookieManager = CookieManager.getInstance();

    private Cookie() {
        cookieManager.setAcceptCookie(true);
    }

    /**
     * Lazy creation without locking; callers are expected to use it from one thread.
     */
    public static Cookie getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Cookie();
        }

        return sharedInstance;
    }

    public void saveAllCookies() {
        Map<String, String> allCookies = new HashMap<>();
        // getCookie returns the header form, pairs joined by "; ", keyed by the https URL of the
        // current host.
        allCookies.put("https://" + ProtaHost.getHost(),cookieManager.getCookie("https://" + ProtaHost.getHost()));

        Storage.saveCustomObject(Constants.PROTA_COOKIE_STORAGE_KEY, allCookies);
    }

    public void loadAllCookies() {

        try {
            Object obj = Storage.loadCustomObject(Constants.PROTA_COOKIE_STORAGE_KEY, Map.class);

            // Cookies are restored only when the stored object is a String-to-String map, as
            // reported by Util returning 1.
            if (Util.isObjectBelongToMapClassType(obj, String.class, String.class) == 1) {
                Map<String, String> savedCookies = (Map<String, String>)obj;

                for (Map.Entry<String, String> cookieEntry : savedCookies.entrySet()) {
                    // Example: "a=1; b=2" is set as "a=1" and then "b=2" for the same URL,
                    // matching the separator getCookie produced.
                    for (String cookie : cookieEntry.getValue().split("; ")) {
                        cookieManager.setCookie(cookieEntry.getKey(), cookie);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while reading or restoring is only logged, so a partial restore can
            // remain.
            Log.e(TAG, "loadAllCookies: " + e.getLocalizedMessage());
        }
    }

    public void addNativeValueToCookie() {

        Map<String, String> deviceInfo = new Device().getDeviceInfo(null);

        // DID carries the device uuid; __native marks requests from the app and __pshost echoes
        // the current host.
        cookieManager.setCookie("https://" + ProtaHost.getHost(), getCookieStringForValue("DID", deviceInfo.get("uuid")));
        cookieManager.setCookie("https://" + ProtaHost.getHost(), getCookieStringForValue("__native", "1"));
        cookieManager.setCookie("https://" + ProtaHost.getHost(), getCookieStringForValue("__pshost", ProtaHost.getHost()));
    }

    /**
     * The domain comes from Constants.PROTA_HOST, not ProtaHost.getHost(), and its leading dot
     * lets the cookie apply to subdomains too.
     */
    private String getCookieStringForValue(String key, String value) {
        // ex value : DID=asdasdaa-asda-adada-adasasdadadsa;path=/;domain=.webapp.example;

        return key + "=" + value + ";" + "path=/;domain=." + Constants.PROTA_HOST + ";";

    }



}
