package com.dalretia.nativeapi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dalretia.ProtaApplication;
import com.dalretia.third_party_libs.io.IOUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The ssid of a wifi network, without the quotes Android puts around it; null for no network or a non-wifi one.
     */
    public static String getSsid(NetworkInfo networkInfo) {
        if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        }

        String ssid = networkInfo.getExtraInfo();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            WifiManager wifiManager = (WifiManager) ProtaApplication.getSharedInstance()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
        }

        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Blocking GET: the body text, or null when the request fails or does not answer 200.
     */
    public static String requestGet(String urlString) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return IOUtils.toString(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "requestGet failed: " + urlString + " " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
