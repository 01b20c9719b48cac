/*
 * Exposes Android Wi-Fi and connectivity functions to callers addressed by a Uri: scanning,
 * joining a named network, reading connection details, pinging a host, toggling Wi-Fi and
 * reporting connectivity changes. Replies go back through messageSend, errorSend or messageUpdate
 * for the request's uri. A connectivity receiver registered at construction keeps currentConn, a
 * bounded history and JSON snapshots up to date, and fires the registered on/off callbacks when
 * the network type changes. On API 23 and up a scan first passes through a location-permission
 * event and then a GPS event before scanWifi registers the scan receiver and starts the scan. A
 * connect request registers a state receiver and arms a 10-second timeout. Fields such as
 * security, strSsid and wifiConnectedUri are overwritten by each request, so a second request of
 * the same kind replaces the first one's state.
 */
package com.dalretia.nativeapi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.dalretia.events.Event;
import com.dalretia.events.ResultCallback;
import com.dalretia.events.WifiScanEvent;
import com.dalretia.events.types.PermissionRequestEvent;
import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.nativeapi.network.apmode.ProtaConnectionHandler;
import com.dalretia.utility.Util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Network extends NativeComponent {
    private static final String TAG = "Network";

    /**
     * Set by getConnectionJsonInfo to the formatted address whenever the raw Wi-Fi address is
     * nonzero. It is static, so the last value written by any instance is visible to every reader.
     */
    public static String ipAddress = null;
    /**
     * Holds the most recent list returned by getScanResults, refreshed by getWIFIScanResult and by
     * connectWifi when it has to look up a network's security.
     */
    List<ScanResult> mScanResult;
    WifiManager wifiManager;

    /**
     * Created again on the main looper by each doConnectWifi call. The Wi-Fi receiver uses it to
     * cancel the pending timeout once the chosen network connects.
     */
    Handler handlerConnectWifiRunable;

    public static final String OPEN = "OPEN";
    public static final String WEP = "WEP";
    public static final String WPA = "WPA";
    public static final String WPA2 = "WPA2";

    /**
     * JSON snapshot from getWifiJsonInfo, null while Wi-Fi is not connected. The connectivity
     * receiver moves the old value into previousWifiConn before refreshing it.
     */
    private Object currentWifiConn;
    private Object previousWifiConn;

    /**
     * Map from getConnectionJsonInfo. The connectivity receiver refreshes it only when no active
     * network remains.
     */
    private Object currentNetworkConn;
    private Object previousNetworkConn;

    /**
     * Set once the target SSID is seen connected, so repeated state broadcasts send only one
     * success reply per connectWifi call.
     */
    boolean isConnectedToChosenWifi = false;
    /**
     * Becomes true only after the GPS request is granted. On API 23 and up it decides whether
     * getWifiJsonInfo reads scan results or falls back to configured networks.
     */
    boolean isPermissionGranted = false;

    /**
     * Written by ping before each run; the worker thread reads a final copy instead of this field.
     */
    int nPingCount = 0;
    /**
     * Sums elapsed milliseconds over every ping run; nothing shown resets it.
     */
    long sumTime = 0;

    /**
     * These four hold callback uris as strings. The empty string means nothing is registered, and
     * the sendEvent methods check for it before parsing.
     */
    String wifiConnCallback = "";
    String wifiDisConnCallback = "";
    String netConnCallback = "";
    String netDisConnCallback = "";

    /**
     * Compared with the payload of permission responses; any other payload is passed unchanged to
     * errorSend.
     */
    public static final String GRANTED = "GRANTED";
    public static final String DENIED_LOCATION_PERMISSION = "DENIED_LOCATION_PERMISSION";
    public static final String DISABLED_LOCATION_PERMISSION = "DISABLED_LOCATION_PERMISSION";

    public static final String DISABLED_GPS = "DISABLED_GPS";
    public static final String WIFI_DOWN = "WIFI_DOWN";

    // for wifi connection
    String strSsid;
    /**
     * Scratch value shared by scan parsing, getWifiJsonInfo and connectWifi. Each of them
     * overwrites it, so it holds whatever the last caller computed.
     */
    String security;
    /**
     * Uri of the pending connect request. It is null when there is nothing to answer, including
     * reconnects started by trySwitchPrevNetwork.
     */
    Uri wifiConnectedUri;

    /**
     * Remembered so the asynchronous permission and GPS callbacks can answer the request that
     * started them.
     */
    Uri requestLocationAccessPermissionUri;
    Uri requestGpsEnableUri;
    /**
     * Stored by scan; getWIFIScanResult sends the parsed list here when the results arrive.
     */
    Uri scanUri;

    /**
     * Instance field initializers, including the receivers and the history list declared further
     * down, run after super() and before this body, so they are ready when initWifi registers
     * mNetworkReceiver.
     */
    public Network() {
        super();
        this.strSsid = "";
        this.security = OPEN;

        initWifi(null);
    }

    /**
     * Runs its body only while wifiManager is null, so repeated calls do not register the receiver
     * twice. The uri parameter is not read. It registers for CONNECTIVITY_ACTION and takes the
     * first Wi-Fi and connection snapshots, which the receiver later shifts into the previous
     * fields.
     */
    void initWifi(Uri uri) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            getConnectionJsonInfo();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerBroadcastReceiver(mNetworkReceiver, intentFilter);
            currentWifiConn = getWifiJsonInfo();
            previousWifiConn = currentWifiConn;
            previousNetworkConn = currentNetworkConn;
            currentNetworkConn = getConnectionJsonInfo();
        }
    }

    /**
     * Converts a given Wifi frequency to the corresponding channel number (1 - 14 for 2GHz band;
     * 34 - 165 for 5GHz band). Returns -1 if the frequency is not a valid Wifi frequency.
     */
    private static int convertFrequencyToChannel(int freq) {
        // Each 2.4 GHz channel is 5 MHz apart starting at 2412; for example 2437 gives
        // (2437-2412)/5+1 = 6. 2484 is handled separately as channel 14, because (2484-2412)/5+1
        // would give 15.
        if (freq >= 2412 && freq <= 2484) {
            return (freq == 2484 ? 14 : (freq - 2412) / 5 + 1);
        } else if (freq >= 5170 && freq <= 5825) {
            // 5 GHz example: 5180 gives (5180-5170)/5+34 = 36, and 5825 gives 655/5+34 = 165. Any
            // other input, including the 0 used when no frequency is known, returns -1.
            return (freq - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }

    /**
     * Walks every NetworkInfo from the connectivity service and returns true on the first one
     * whose type name is "WIFI" and is connected. It reads the component's ctx, not the context
     * argument.
     */
    private static boolean IsWiFiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {
            NetworkInfo[] info = connManager.getAllNetworkInfo();

            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equals("WIFI")
                            && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs when scan results arrive. It turns each ScanResult into a map with ssid, encryption
     * flags, BSSID, frequency, signal level and derived channel. It posts the raw list on the
     * EventBus, replies to scanUri if one is set, and then unregisters the scan receiver.
     */
    private void getWIFIScanResult() {
        Log.d(TAG, "Try to get wifi scan result");
        mScanResult = wifiManager.getScanResults();
        ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < mScanResult.size(); i++) {
            ScanResult result = mScanResult.get(i);

            // This writes the shared security field on every pass, so after the loop it holds the
            // last network's value.
            security = getScanResultSecurity(result);
            HashMap<String, String> hm = new HashMap<String, String>();
            String ssid = result.SSID;
            if (security.equals(OPEN)) {
                hm.put("ssid", ssid);
                hm.put("encrypted", "false");
                hm.put("encryptionType", "");
            } else {
                hm.put("ssid", ssid);
                hm.put("encrypted", "true");
                hm.put("encryptionType", security);
            }

            hm.put("address", result.BSSID);
            hm.put("frequency", String.valueOf(result.frequency));
            hm.put("mode", "");
            hm.put("signal", String.valueOf(result.level));
            hm.put("channel", String.valueOf(convertFrequencyToChannel(result.frequency)));

            al.add(hm);
        }

        // Posted on every call, even when no scanUri is waiting, so EventBus subscribers receive
        // every scan.
        EventBus.getDefault().post(new WifiScanEvent(mScanResult));

        if (scanUri != null) {
            messageSend(scanUri, al);
        }

        // After this the receiver must be registered again by scanWifi before later results are
        // delivered.
        ctx.unregisterReceiver(mScanWifiReceiver);
    }

    /**
     * Adapts the result callback to this component's replies: success goes to messageSend and
     * error to errorSend, both for the uri captured at construction.
     */
    private class GetProtaIdApiCallback implements ResultCallback<String, String> {
        private Uri mUri;

        private GetProtaIdApiCallback(Uri uri) {
            mUri = uri;
        }

        @Override
        public void success(String value) {
            Network.this.messageSend(mUri, value);
        }

        @Override
        public void error(String errorMessage) {
            Network.this.errorSend(mUri, errorMessage);
        }
    }

    /**
     * Checks WPA2, then WPA, then WEP, because "WPA2" also contains "WPA". For example
     * "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" returns WPA2, and a capability string with none of them,
     * such as "[ESS]", returns OPEN.
     */
    private String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = {WEP, WPA, WPA2};
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return OPEN;
    }

    /**
     * Returns information about the connected wifi network, or null if wifi is not connected.
     *
     * @return object
     */
    private JSONObject getWifiJsonInfo() {
        // Blocks the calling thread for 100 ms before reading the connection state. When
        // connected, it finds frequency and security in one of three ways: on API 23+ with
        // permission, from scan results; on API 23+ without permission, from the configured
        // network; below API 23, from scan results.
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        WifiInfo wifiInfo = wifi.getConnectionInfo();
        JSONObject object = null;

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns null when not connected, which is how currentWifiConn comes to mean "no Wi-Fi".
        if (networkInfo.isConnected() && wifiInfo.getSSID() != "") {
            // get wifi information

            // query scan when the permission granted
            if (isRequiredPermissionVersion()) {
                if (isPermissionGranted) {
                    wifi.getScanResults();
                }
            }

            String currentSSID = wifiInfo.getSSID();
            int frequecy = 0;
            security = OPEN;

            if (isRequiredPermissionVersion()) {
                if (isPermissionGranted) {
                    List<ScanResult> networkList = wifi.getScanResults();
                    if (networkList != null) {
                        for (ScanResult network : networkList) {
                            // getSSID returns the name wrapped in double quotes, so the scan SSID
                            // is quoted before comparing. If no entry matches, frequency stays 0
                            // and the channel becomes -1.
                            if ((currentSSID != null) && currentSSID.equals("\"" + network.SSID + "\"")) {
                                frequecy = network.frequency;
                                security = getScanResultSecurity(network);
                            }
                        }
                    }
                } else {
                    // Without scan results, it takes the configured network whose status is
                    // CURRENT. The RSN check runs after the WPA check, so a profile that allows
                    // both is reported as WPA2.
                    WifiConfiguration activeConfig = null;
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    if (list != null) {
                        for (WifiConfiguration i : list) {
                            if (i.status == WifiConfiguration.Status.CURRENT) {
                                activeConfig = i;
                                break;
                            }
                        }
                    }

                    if (activeConfig != null) {
                        if (activeConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
                            security = WPA;
                        }
                        if (activeConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                            security = WPA2;
                        }
                    }
                }
            } else {
                List<ScanResult> networkList = wifi.getScanResults();
                if (networkList != null) {
                    for (ScanResult network : networkList) {
                        if ((currentSSID != null) && currentSSID.equals("\"" + network.SSID + "\"")) {
                            frequecy = network.frequency;
                            security = getScanResultSecurity(network);
                        }
                    }
                }
            }

            HashMap<String, String> hm = new HashMap<String, String>();
            if (security.equals(OPEN)) {
                hm.put("ssid", wifiInfo.getSSID());
                hm.put("encrypted", "false");
                hm.put("encryptionType", "");
            } else {
                hm.put("ssid", wifiInfo.getSSID());
                hm.put("encrypted", "true");
                hm.put("encryptionType", security);
            }
            if (wifiInfo.getBSSID() != null) {
                hm.put("address", wifiInfo.getBSSID());
            }

            hm.put("frequency", String.valueOf(frequecy));
            hm.put("mode", "");
            hm.put("signal", String.valueOf(wifiInfo.getRssi()));
            hm.put("channel", String.valueOf(convertFrequencyToChannel(frequecy)));

            object = new JSONObject(hm);
        }
        return object;
    }

    /**
     * Returns null when getConnectionInfo returns null. Otherwise it builds a map of interface,
     * ip, gateway, netmask, mac, name servers and ssid, putting "unknown" in place of a missing
     * interface, gateway or SSID.
     */
    private Object getConnectionJsonInfo() {
        WifiInfo info = wifiManager.getConnectionInfo();

        HashMap<String, Object> map = null;

        if (info != null) {
            int ip = info.getIpAddress();

            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

            String strIp = "unknown";
            // A raw address of 0 keeps "unknown" and leaves the static ipAddress unchanged.
            if (ip != 0) {
                strIp = Util.wifiIpAddress(ip);
                ipAddress = strIp;
                Log.i(TAG, strIp);
            }

            String strInterfaceName = wifiInterfaceName(ip);
            if (strInterfaceName == null) {
                strInterfaceName = "unknown";
            }
            Log.i(TAG, strInterfaceName);

            String strGateway = Util.wifiIpAddress(dhcpInfo.gateway);
            if (strGateway == null) {
                strGateway = "unknown";
            }
            Log.i(TAG, strGateway);

            String strNetmask = Formatter.formatIpAddress(dhcpInfo.netmask);
            Log.i(TAG, strNetmask);

            String strSSID = info.getSSID();
            if (strSSID == null) {
                strSSID = "unknown";
            }
            Log.i(TAG, strSSID);


            String strMacAddr = info.getMacAddress();
            if (strMacAddr == null) {
                strMacAddr = "unkown";
            }
            Log.i(TAG, strMacAddr);

            String strDns1 = Util.wifiIpAddress(dhcpInfo.dns1);
            Log.i(TAG, "dns1 : " + strDns1);
            String strDns2 = Util.wifiIpAddress(dhcpInfo.dns2);
            Log.i(TAG, "dns1 : " + strDns2);

            ArrayList<String> al = new ArrayList<String>();
            al.add(strDns1);
            al.add(strDns2);

            // The two DNS strings are stored as one list string, in the form "[first, second]".
            String connInfo = al.toString();

            map = new HashMap<String, Object>();

            map.put("interface", strInterfaceName);
            map.put("ip", strIp);
            map.put("gateway", strGateway);
            map.put("netmask", strNetmask);
            map.put("mac", info.getMacAddress());
            map.put("ns", connInfo);
            map.put("ssid", strSSID);
        }

        return map;
    }

    private String wifiInterfaceName(int ipAddress) {
        byte[] bytes = BigInteger.valueOf(
                ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                        Integer.reverseBytes(ipAddress) : ipAddress).toByteArray();
        String ifName = null;
        try {
            InetAddress addr = InetAddress.getByAddress(bytes);
            NetworkInterface netInterface = NetworkInterface.getByInetAddress(addr);
            if (netInterface != null) {
                ifName = netInterface.getName();
            }
        } catch (UnknownHostException ex) {
            Log.w(TAG, "Failed to get Wifi interface name. " + ex.getMessage());
        } catch (SocketException ex) {
            Log.w(TAG, "Failed to get Wifi interface name. " + ex.getMessage());
        }
        return ifName;
    }

    /**
     * Requests the unique prota id.
     *
     * @param uri: uri
     */
    @Native
    public void getProtaId(Uri uri) {
        // Replies to the uri only through GetProtaIdApiCallback, so the result arrives whenever
        // the handler calls success or error.
        ProtaConnectionHandler.getProtaId(new GetProtaIdApiCallback(uri));
    }

    /**
     * Requests the location access permission.
     */
    public void requestLocationAccessPermission(Uri uri, boolean isNotiDlgShown) {
        // Stored before the event is posted so the asynchronous response can reply to the same
        // request.
        requestLocationAccessPermissionUri = uri;

        PermissionRequestEvent event;
        // A true flag selects the LocationAccessNoDialog type, and false selects LocationAccess.
        // Both route the response to handleRequestLocationResponse.
        if (isNotiDlgShown) {
            event = new PermissionRequestEvent(PermissionRequestEvent.PermissionType.LocationAccessNoDialog, new Event.EventCallback() {

                @Override
                public void onResponse(Object responsePayload) {
                    handleRequestLocationResponse((String) responsePayload);
                }
            });
        } else {
            event = new PermissionRequestEvent(PermissionRequestEvent.PermissionType.LocationAccess, new Event.EventCallback() {

                @Override
                public void onResponse(Object responsePayload) {
                    handleRequestLocationResponse((String) responsePayload);
                }
            });
        }

        EventBus.getDefault().post(event);
    }

    /**
     * A granted response moves on to the GPS request with the same uri. Any other payload is
     * forwarded as the error, and is dropped when no uri was stored.
     */
    void handleRequestLocationResponse(String responsePayload) {
        if (responsePayload.contentEquals(GRANTED)) {
            requestGpsEnable(requestLocationAccessPermissionUri);
        } else {
            if (requestLocationAccessPermissionUri != null) {
                errorSend(requestLocationAccessPermissionUri, responsePayload);
            }
        }
    }

    /**
     * Second step of the scan permission chain; its response is handled by
     * handleRequestGpsEnablePermissionResult.
     */
    public void requestGpsEnable(Uri uri) {
        requestGpsEnableUri = uri;
        PermissionRequestEvent event = new PermissionRequestEvent(PermissionRequestEvent.PermissionType.Gps, new Event.EventCallback() {

            @Override
            public void onResponse(Object responsePayload) {
                handleRequestGpsEnablePermissionResult((String) responsePayload);
            }
        });

        EventBus.getDefault().post(event);
    }

    /**
     * When granted, this starts the scan and only afterwards sets isPermissionGranted. Denial
     * forwards the payload to errorSend if a uri is known.
     */
    void handleRequestGpsEnablePermissionResult(String responsePayload) {
        if (responsePayload.contentEquals(GRANTED)) {
            scanWifi(requestGpsEnableUri);
            isPermissionGranted = true;
        } else {
            if (requestGpsEnableUri != null) {
                errorSend(requestGpsEnableUri, responsePayload);
            }
        }
    }

    /**
     * scan: WifiManager startScan
     *
     * @param uri: uri
     */
    @Native
    public void scan(Uri uri) {
        // Replies WIFI_DOWN and does not store scanUri when Wi-Fi is off. A null uri gets no reply
        // at all.
        if (!wifiManager.isWifiEnabled()) {
            if (uri != null) {
                errorSend(uri, WIFI_DOWN);
            }
            return;
        }

        scanUri = uri;

        // On API 23 and up, every scan request goes through the location and GPS requests again,
        // and the scan starts only from the GPS callback.
        if (isRequiredPermissionVersion()) {
            // location access is needed for scan results
            requestLocationAccessPermission(uri, true);
            return;
        }

        scanWifi(uri);
    }

    /**
     * Checks Wi-Fi again because it can be reached later from the GPS callback, and uses a
     * different error string from scan. When the active network is connected or connecting, its
     * type name is recorded in currentConn.
     */
    private void scanWifi(Uri uri) {
        if (!wifiManager.isWifiEnabled()) {
            if (uri != null) {
                errorSend(uri, "WIFI_IS_OFF_CANNOT_SCAN");
            }
            return;
        }

        ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = mConnectivity.getActiveNetworkInfo();
        Boolean wifiConn = false;
        if (activeInfo != null) {
            wifiConn = activeInfo.isConnectedOrConnecting();
        }
        if (wifiConn) {
            currentConn = mConnectivity.getActiveNetworkInfo().getTypeName();
            Log.i(TAG, "current conn:" + currentConn);
        }

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Registers before startScan so the results broadcast cannot arrive while no receiver is
        // listening.
        registerBroadcastReceiver(mScanWifiReceiver, filter);
        wifiManager.startScan();
    }

    @Native
    public void getConnectionInfo(Uri uri) {
        // Replies only when connection info exists; a null map produces no reply for this uri.
        Object data = getConnectionJsonInfo();
        if (data != null) {
            messageSend(uri, data);
        }
    }

    @Native
    public void isWifiEnabled(Uri uri) {
        messageSend(uri, wifiManager.isWifiEnabled());
    }

    @Native
    public void turnOnWifi(Uri uri) {
        // The return value of setWifiEnabled is not checked; the fixed reply is sent either way.
        wifiManager.setWifiEnabled(true);
        messageSend(uri, "TURNED_ON_WIFI");
    }

    @Native
    public void turnOffWifi(Uri uri) {
        wifiManager.setWifiEnabled(false);
        messageSend(uri, "TURNED_OFF_WIFI");
    }

    /**
     * Searches the connectivity history for the most recent earlier network that was connected and
     * available when it was recorded. It rejoins that network if it was Wi-Fi with a known id;
     * otherwise it only cycles the current Wi-Fi with disconnect and reconnect.
     */
    public void trySwitchPrevNetwork() {
        Log.d(TAG, "Try to switch previous network.");
        NetworkHistory prevHistory = null;
        Boolean isPrevWifi = false;
        int prevWifiNetworkId = -1;

        if (networkHistories.size() >= 2) {
            // Starts at the second-to-last entry because the last one is the current network. For
            // example, with history [MOBILE, WIFI id 3, WIFI id 7], entry id 3 is checked first.
            for (int i = networkHistories.size() - 2; i >= 0; i--) {
                NetworkHistory h = networkHistories.get(i);
                NetworkInfo info = h.getInfo();
                if (info.isConnected() && info.isAvailable()) {
                    prevHistory = h;
                    break;
                }
            }
        }

        if (prevHistory != null) {
            if (prevHistory.getType() == ConnectivityManager.TYPE_WIFI) {
                isPrevWifi = true;

                // The stored extra is the WifiInfo network id captured by the connectivity
                // receiver, or -1 when none was available.
                prevWifiNetworkId = prevHistory.getExtraInfo();
            }
        }

        Log.d(TAG, "Previous network found. " + prevHistory);
        Log.d(TAG, "Try to connect to previous network. Is previous network wifi? " + isPrevWifi);
        if (isPrevWifi) {
            if (prevWifiNetworkId != -1) {
                // Passes a null uri, so neither the timeout nor the success path sends a reply.
                doConnectWifi(null, prevWifiNetworkId);
            } else {
                Log.d(TAG, "The id of previous network not found. Disconnect current wifi.");
                wifiManager.disconnect();
                wifiManager.reconnect();
            }
        } else {
            Log.d(TAG, "Previous network is mobile network. Disconnect current wifi.");
            wifiManager.disconnect();
            wifiManager.reconnect();
        }
    }

    @Native
    public void connectWifi(Uri uri) {
        // Clears the previous request's state first so a stale uri or flag cannot answer this
        // call.
        wifiConnectedUri = null;
        isConnectedToChosenWifi = false;

        if (!wifiManager.isWifiEnabled()) {
            errorSend(uri, "WIFI_IS_OFF_CANNOT_CONNECT");
            return;
        }

        // Reads the query parameters ssid, password and encryptionType; an empty or missing ssid
        // is answered with "Empty parameters".
        strSsid = uri.getQueryParameter("ssid");
        if ((strSsid != null) && !strSsid.equals("")) {
            String strPassword = uri.getQueryParameter("password");
            String encryptType = uri.getQueryParameter("encryptionType");

            if (encryptType != null && !encryptType.equals("") && !encryptType.equals("false")) {
                // If encryptionType is "true", it starts with WPA2 and then uses the first scan
                // result with the same SSID. Any other non-empty value is upper-cased, so "wep"
                // becomes WEP. A value that matches none of the four constants leaves the
                // configuration with only its SSID.
                if(encryptType.equals("true")){
                    // encryptType is "true" when it is validated by JS
                    security = WPA2;
                    mScanResult = wifiManager.getScanResults();
                    for (int i = 0; i < mScanResult.size(); i++) {
                        ScanResult result = mScanResult.get(i);
                        if (strSsid.equals(result.SSID)) {
                            security = getScanResultSecurity(result);
                            break;
                        }
                    }
                }else {
                    // encryptType already defined explicitly
                    security = uri.getQueryParameter("encryptionType").toUpperCase();           // modify input lower case to upper case
                }
            } else {
                // A missing encryptionType, "" or "false" all mean an open network.
                security = OPEN;
            }

            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects the SSID, and the passphrases below, wrapped in double
            // quotes.
            conf.SSID = "\"" + strSsid + "\"";

            // WEP uses key slot 0 with the WEP40 group cipher and no key management; WPA and WPA2
            // need only the pre-shared key.
            if (security.equals(WEP)) {
                conf.wepKeys[0] = "\"" + strPassword + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else if (security.equals(WPA) || security.equals(WPA2)) {
                conf.preSharedKey = "\"" + strPassword + "\"";
            } else if (security.equals(OPEN)) {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered before the network is added and enabled, so the state broadcasts from
            // this attempt reach mWifiReceiver.
            registerBroadcastReceiver(mWifiReceiver, filter);

            // addNetwork returns -1 on failure. The fallback then reuses the first saved profile
            // whose quoted SSID matches, and reports "Failed to connect." only when none exists.
            int netId = wifiManager.addNetwork(conf);
            if (netId != -1) {
                doConnectWifi(uri, netId);
            } else {
                // Adding failed: look for an already configured network with the same SSID.
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                Boolean found = false;
                if (list != null) {
                    for (WifiConfiguration i : list) {
                        if ((i.SSID != null) && i.SSID.equals("\"" + strSsid + "\"")) {
                            found = true;
                            doConnectWifi(uri, i.networkId);
                            break;
                        }
                    }
                }
                if (!found) {
                    errorSend(uri, "Failed to connect.");
                }
            }
        } else {
            errorSend(uri, "Empty parameters");
        }
    }

    @Native
    public void disconnectWifi(Uri uri) {
        // The reply is true whether or not disconnect succeeded.
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wifi.disconnect();

        messageSend(uri, true);
    }

    /**
     * Posted by doConnectWifi with a 10-second delay; mWifiReceiver removes it when the target
     * network connects.
     */
    Runnable timeoutConnectWifiRunnable = new Runnable() {

        @Override
        public void run() {
            timeoutConnectWifi();
        }
    };

    /**
     * Sends false to the pending connect request; a null uri means nobody is waiting.
     */
    private void timeoutConnectWifi() {
        if (wifiConnectedUri != null) {
            errorSend(wifiConnectedUri, false);
        }
    }

    /**
     * registerWifiConnectEvent
     * @param uri: biz event uri
     */
    @Native
    public void registerWifiOn(Uri uri) {
        // Only one callback is kept per event; registering again replaces the stored uri string.
        wifiConnCallback = uri.toString();
    }

    @Native
    public void unregisterWifiOn(Uri uri) {
        wifiConnCallback = "";
    }

    @Native
    public void registerWifiOff(Uri uri) {
        wifiDisConnCallback = uri.toString();
    }

    @Native
    public void unregisterWifiOff(Uri uri) {
        wifiDisConnCallback = "";
    }

    @Native
    public void registerNetworkOn(Uri uri) {
        netConnCallback = uri.toString();
    }

    @Native
    public void registerNetworkOff(Uri uri) {
        netDisConnCallback = uri.toString();
    }

    /**
     * Called from the connectivity receiver on type transitions, and does nothing while no
     * callback is registered.
     */
    @Native
    public void sendEventWifiOn() {
        if (!wifiConnCallback.equals("")) {
            Uri uri = Uri.parse(wifiConnCallback);
            messageUpdate(uri, "Wifi is on");
        }
    }

    @Native
    public void sendEventWifiOff() {
        if (!wifiDisConnCallback.equals("")) {
            Uri uri = Uri.parse(wifiDisConnCallback);
            messageUpdate(uri, "Wifi is off");
        }
    }

    @Native
    public void sendEventNetworkOn() {
        if (!netConnCallback.equals("")) {
            Uri uri = Uri.parse(netConnCallback);
            messageUpdate(uri, "Network is on");
        }
    }

    @Native
    public void sendEventNetworkOff() {
        if (!netDisConnCallback.equals("")) {
            Uri uri = Uri.parse(netDisConnCallback);
            messageUpdate(uri, "Network is off");
        }
    }

    /**
     * network - ping
     */
    @Native
    public void ping(final Uri uri) {
        // Requires both ip and count. A count that is not an integer is answered with the parse
        // exception's message.
        final String ip = uri.getQueryParameter("ip");
        if (ip == null || ip.equals("")) {
            errorSend(uri, "Empty parameters");
            return;
        } else {
            String strCount;
            try {
                strCount = uri.getQueryParameter("count");
                if (strCount == null || strCount.equals("")) {
                    errorSend(uri, "Empty parameters");
                    return;
                }
                nPingCount = Integer.parseInt(strCount);
            } catch (NumberFormatException e) {
                errorSend(uri, e.getMessage());
                return;
            }
            // Copied to a final local because the worker thread must not see later writes to
            // nPingCount from another ping call.
            final int count = nPingCount;

            // Runs the ping on a new thread because waitFor blocks until every packet has been
            // sent or timed out.
            Thread t = new Thread(new Runnable() {
                public void run() {

                    long start, end;
                    float second = 0;
                    Process mIpAddrProcess = null;
                    start = System.currentTimeMillis();
                    Runtime runTime = Runtime.getRuntime();
                    try {
                        // pass the host as a single argument so it cannot add further options
                        mIpAddrProcess = runTime.exec(new String[]{"/system/bin/ping", "-c", String.valueOf(count), ip});
                        int mExitValue = mIpAddrProcess.waitFor();
                        Log.i(TAG, " mExitValue " + mExitValue);
                        end = System.currentTimeMillis();
                        // second holds elapsed milliseconds as a float, measured from before exec
                        // until the process exits; for example 3012.0 for a run of about three
                        // seconds.
                        second = second + (end - start);

                        sumTime = sumTime + (long) (second);

                        // Exit value 0 sends ip, count and the elapsed value; any other exit value
                        // is reported as a parameter problem.
                        if (mExitValue == 0) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("ip", ip);
                            hm.put("count", String.valueOf(count));
                            hm.put("second", String.valueOf(second));

                            messageSend(uri, hm);
                        } else {
                            errorSend(uri, " Parameter problems");
                        }
                    } catch (Exception e) {
                        errorSend(uri, e.getMessage());
                    } finally {
                        // Destroys the process even after an exception, so no ping process is left
                        // running.
                        if (mIpAddrProcess != null) {
                            mIpAddrProcess.destroy();
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Handles CONNECTIVITY_ACTION for the lifetime of the component. It records the active network
     * in the history, updates currentConn and the snapshots, and then compares the old and new
     * type names to decide which on/off callbacks to fire.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "NETWORK CONNECTIVITY CHANGED");

            // Captured before currentConn is overwritten so the transition table below compares
            // the old value with the new.
            String prevConn = currentConn;
            JSONObject networkInfo = new JSONObject();

            if (null != intent.getExtras()) {
                ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = mConnectivity.getActiveNetworkInfo();

                if (ni != null) {
                    Log.i(TAG, "Network connected");

                    // Stays -1 unless WifiInfo is available, and trySwitchPrevNetwork treats -1 as
                    // "no network id".
                    int extraInfo = -1;
                    WifiInfo wInfo = wifiManager.getConnectionInfo();
                    if (wInfo != null) {
                        extraInfo = wInfo.getNetworkId();
                    }

                    networkHistories.add(new NetworkHistory(ni.getType(), ni, extraInfo));
                    // The list is trimmed after adding, so it holds at most 29 entries: the 30th
                    // add removes the oldest.
                    if (networkHistories.size() >= 30) {
                        networkHistories.remove(0);
                    }

                    // Type names such as "WIFI" or "MOBILE" feed the transition table; a type
                    // named otherwise fires no event.
                    currentConn = ni.getTypeName();

                    // On the first refresh both fields receive the same snapshot, so
                    // previousWifiConn is never left null once a snapshot exists.
                    if (currentWifiConn != null) {
                        previousWifiConn = currentWifiConn;
                        currentWifiConn = getWifiJsonInfo();
                    } else {
                        currentWifiConn = getWifiJsonInfo();
                        previousWifiConn = currentWifiConn;
                    }
                } else {
                    Log.i(TAG, "Network disconnected");

                    // "DIS" marks that no active network exists, and it is also the initial value
                    // of currentConn.
                    currentConn = "DIS";

                    if (currentNetworkConn != null) {
                        previousNetworkConn = currentNetworkConn;
                        currentNetworkConn = getConnectionJsonInfo();
                    } else {
                        currentNetworkConn = getConnectionJsonInfo();
                        previousNetworkConn = currentNetworkConn;
                    }
                }

                // WIFI to MOBILE fires only Wi-Fi off; WIFI to DIS fires Wi-Fi off and network
                // off; MOBILE to WIFI fires Wi-Fi on; DIS to WIFI fires both on events; DIS to
                // MOBILE fires network on. An unchanged type fires nothing.
                if (prevConn.equals("WIFI") && currentConn.equals("MOBILE")) {
                    sendEventWifiOff();
                } else if (prevConn.equals("WIFI") && currentConn.equals("DIS")) {
                    sendEventWifiOff();
                    sendEventNetworkOff();
                } else if (prevConn.equals("MOBILE") && currentConn.equals("WIFI")) {
                    sendEventWifiOn();
                } else if (prevConn.equals("MOBILE") && currentConn.equals("DIS")) {
                    sendEventNetworkOff();
                } else if (prevConn.equals("DIS") && currentConn.equals("WIFI")) {
                    sendEventWifiOn();
                    sendEventNetworkOn();
                } else if (prevConn.equals("DIS") && currentConn.equals("MOBILE")) {
                    sendEventNetworkOn();
                }
            }
        }
    };

    /**
     * Registered by scanWifi for scan results and network state changes, but it reacts only to the
     * scan results action.
     */
    private BroadcastReceiver mScanWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Receiver activate");
            // getWIFIScanResult unregisters this receiver before the next startScan runs.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                getWIFIScanResult();
                wifiManager.startScan();
            }
        }
    };

    /**
     * Waits for the network chosen by connectWifi. On the first NETWORK_STATE_CHANGED broadcast
     * that reports it connected, it replies true and cancels the timeout.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Without a connectivity service, the pending request is answered with false
            // immediately.
            if (connManager == null) {
                if (wifiConnectedUri != null) {
                    errorSend(wifiConnectedUri, false);
                }

                return;
            } else {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.i(TAG, "Done changing wifi network");
                }

                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    Log.i(TAG, info.getState().toString());
                    // The extra info of the state broadcast carries the SSID in quotes, so it is
                    // compared with the quoted target name.
                    if (info.isConnected() && wifiConnectedUri != null && strSsid != "") {
                        if (info.getExtraInfo().equals("\"" + strSsid + "\"")) { // connected ssid is target?
                            // The flag stops duplicate replies, because the receiver stays
                            // registered and later broadcasts for the same network keep arriving.
                            if (!isConnectedToChosenWifi) {
                                Log.i(TAG, "new wifi hotspot connected");
                                isConnectedToChosenWifi = true;
                                messageSend(wifiConnectedUri, true);
                                handlerConnectWifiRunable.removeCallbacks(timeoutConnectWifiRunnable);
                            }
                        } else {
                            if (isConnectedToChosenWifi) {
                                Log.i(TAG, "connected to new wifi but then disconnect again");
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Unregisters first and ignores the IllegalArgumentException thrown when the receiver was not
     * registered, so calling this again replaces the filter instead of adding a second
     * registration.
     */
    private void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        try {
            ctx.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
        ctx.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Each unregister has its own try block, so one receiver that is not registered does not stop
     * the others from being removed.
     */
    public void cleanUp() {
        try {
            ctx.unregisterReceiver(mNetworkReceiver);
        } catch (Exception ex) {
        }
        try {
            ctx.unregisterReceiver(mWifiReceiver);
        } catch (Exception ex) {
        }
        try {
            ctx.unregisterReceiver(mScanWifiReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * True from API 23 (Android M), where scan results need location access.
     */
    boolean isRequiredPermissionVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Only non-negative ids are used. It replaces any pending timeout with a new 10-second one on
     * the main looper, and then disconnects and enables the network with disableOthers set before
     * reconnecting. The enableNetwork result is only logged; success or timeout is decided later
     * by mWifiReceiver or the timeout runnable.
     */
    private void doConnectWifi(Uri uri, int netId) {
        if (netId >= 0) {
            if (handlerConnectWifiRunable != null) {
                handlerConnectWifiRunable.removeCallbacks(timeoutConnectWifiRunnable);
            }
            // Built on the main looper so the timeout runs on the main thread however this method
            // was reached.
            handlerConnectWifiRunable = new Handler(Looper.getMainLooper());
            handlerConnectWifiRunable.postDelayed(timeoutConnectWifiRunnable, 10000);
            wifiConnectedUri = uri;

            wifiManager.disconnect();
            Boolean result = wifiManager.enableNetwork(netId, true);

            wifiManager.reconnect();

            Log.d(TAG, "Tried to enabled network. Result: " + result);
        } else {
            errorSend(uri, "Failed to connect. Invalid network id.");
        }
    }

    /**
     * Holds "DIS" or the active network's type name. Both scanWifi and the connectivity receiver
     * write it, and the receiver reads it as the previous state.
     */
    String currentConn = "DIS";      // connection invalid
    /**
     * Capped at 29 entries by the connectivity receiver, which removes the oldest.
     */
    private List<NetworkHistory> networkHistories = new ArrayList<NetworkHistory>(); ///< history of active networks in order of date.
}
