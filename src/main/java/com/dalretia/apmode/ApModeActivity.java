/*
 * Hosts a one-container wizard that puts a device onto a Wi-Fi network. It shows one page fragment
 * at a time in the content view, moving between the network list, manual input, connecting,
 * failure, disconnected and guide pages. Page fragments report user choices back here. connect()
 * saves the chosen network in storage and starts the shared ProtaNetworkConfigurer, whose
 * progress, success and failure events pick the next page. Results reach outside code through a
 * static listener, and a static shared instance lets other code query state, push context through
 * updateContext, or restart at the first page.
 */
package com.dalretia.apmode;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the event listener for five of its pages; the connecting page reports nothing here,
 * because its progress comes from the configurer's callbacks set up in connect.
 */
public class ApModeActivity extends AppCompatActivity
        implements
        ApModeNetworkInputFragment.OnApModeNetworkInputEventListener,
        ApModeNetworkListFragment.OnApModeNetworkListEventListener,
        ApModeConnFailFragment.OnApModeConnFailEventListener,
        ApModeDisconnectedFragment.OnApModeDisconnectedEventListener,
        ApModeGuideFragment.OnApModeGuideEventListener {

    /**
     * Contract for the outside code that owns this flow; it is set through setEventListener and
     * held in a static field, so it is not tied to any one activity instance.
     */
    public static interface OnApModeActivityEventListener {
        public void onActivityResumed();

        public void onShowGuidePage();

        /**
         * Receives the device id and redirect URL reported by the configurer once the connection
         * succeeds; it is invoked on the main thread through runOnMain.
         */
        public void onApModeSuccess(String protaId, String url);

        public void onSelectedClose();
    }

    private static String TAG = "ApModeActivity";

    /**
     * Set to the newest instance in onCreate; onDestroy clears it only if it still points at this
     * instance, so a newer activity keeps its reference.
     */
    private static ApModeActivity sharedInstance;
    private static OnApModeActivityEventListener callback;

    private FragmentManager fragmentManager;
    /**
     * Reused for every transaction; each show or hide begins a fresh one, so it only holds the
     * last transaction begun.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * The page now in the content view, or null after hideCurrentFragment; it is compared by
     * identity with the fields below to tell which page is showing.
     */
    private Fragment currentFragment;
    private ApModeNetworkInputFragment networkInputFragment;
    private ApModeNetworkListFragment networkListFragment;
    private ApModeConnectingFragment connectingFragment;
    private ApModeConnFailFragment connFailFragment;
    private ApModeDisconnectedFragment disconnectedFragment;
    private ApModeGuideFragment guideFragment;

    private WifiManager wifiManager;
    private ProtaNetworkConfigurer networkConfigurer;

    private String currentSsid;
    private String selectedProtaType;
    /**
     * Device id handed to the configurer in connect; it comes from the intent and can be replaced
     * by updateContext, where a missing value becomes an empty string.
     */
    private String protaId;

    /**
     * Visible spans onResume to onPause; running spans onCreate to onDestroy or a finish intent,
     * and every show method does nothing while it is false.
     */
    private boolean isAcitivityVisible = false;
    private boolean isAcitivityRunning = false;

    public static ApModeActivity getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Applies context pushed from outside. A true isNormalMode forces the disconnected page.
     * Otherwise, with a non-empty protaId, the flow restarts at the first page, but only if the
     * guide, failure or disconnected page is visible. For example, {protaId: "x"} while the
     * failure page is up calls showFirstFragment, while the same map during connecting only
     * updates protaId. A null map leaves protaId unchanged.
     */
    public void updateContext(Map<String, Object> context) {
        if (context != null) {
            protaId = (String) context.get("protaId");
            if (protaId == null) {
                protaId = "";
            }

        }

        boolean isNormalMode = false;
        if (context != null) {
            if (context.get("isNormalMode") != null) {
                // The cast unboxes the value, so an entry that is not a Boolean throws
                // ClassCastException.
                isNormalMode = (boolean) context.get("isNormalMode");
            }
        }

        // Re-read because the stored type may have changed since onCreate, and the pages shown
        // next receive it.
        selectedProtaType = getSelectedProtaType();
        if (isNormalMode) {
            showDisconnectedFragment();
        } else if (protaId != null && protaId.length() > 0) {
            if ((guideFragment != null && guideFragment.isVisible())
                    || (connFailFragment != null && connFailFragment.isVisible())
                    || (disconnectedFragment != null && disconnectedFragment.isVisible())) {
                showFirstFragment();
            }
        }
    }


    public static void setEventListener(OnApModeActivityEventListener newCallback) {
        callback = newCallback;
    }

    public boolean isVisible() {
        return isAcitivityVisible;
    }

    public boolean isRunning() {
        return isAcitivityRunning;
    }

    /**
     * True only while the configurer exists and reports that it is still running.
     */
    public boolean isConnectionRunning() {
        return (networkConfigurer != null && networkConfigurer.isRunning());
    }

    /**
     * True while the user is still choosing a network: no configuration is running and the input
     * or list page is current.
     */
    public boolean isBeforeConfigure() {
        return (isConnectionRunning() == false && currentFragment != null &&
                (currentFragment == networkInputFragment || currentFragment == networkListFragment)
        );
    }

    /**
     * If the connecting page is current, this pushes it to 100 percent, marked connected, before
     * the caller moves on.
     */
    public void onBeforeMoveToFtl() {
        if (currentFragment != null && currentFragment == connectingFragment) {
            onConnProgressUpdated(100, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_OPEN, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_mode);

        // Published before any page is shown, so other code can reach this instance during the
        // flow.
        sharedInstance = this;
        isAcitivityRunning = true;

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Intent intent = getIntent();
        currentSsid = intent.getStringExtra("ssid");
        protaId = intent.getStringExtra("protaId");

        selectedProtaType = getSelectedProtaType();
        fragmentManager = getFragmentManager();

        // A first page is chosen only on a fresh start; when savedInstanceState is present,
        // nothing is shown here and the page fields stay null.
        if (savedInstanceState == null) {
            showFirstFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isAcitivityVisible = true;
        isAcitivityRunning = true;
        if (callback != null) {
            callback.onActivityResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isAcitivityVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        isAcitivityVisible = false;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_CLOSE, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isAcitivityRunning = false;
        if (sharedInstance == this) {
            sharedInstance = null;
        }

        // The configurer is shared and outlives this activity, so it is stopped here.
        if (networkConfigurer != null) {
            networkConfigurer.stop();
        }

        // Removes the last page with commitAllowingStateLoss, because state may already have been
        // saved at this point; any exception is ignored so teardown continues.
        try {
            if (currentFragment != null) {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(currentFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent carrying finish=true closes the activity. The flags and the shared instance
        // are cleared before finish(), so isRunning and getSharedInstance report it gone at once
        // rather than only after onDestroy. Other intents change nothing.
        boolean finish = intent.getBooleanExtra("finish", false);
        if (finish) {
            isAcitivityVisible = false;
            isAcitivityRunning = false;
            sharedInstance = null;

            finish();
        }
    }

    /**
     * Back is ignored; the user leaves only through the pages' close and back actions, which
     * notify the listener.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onSelectedConnFailTryAgain() {
        // Page switches are posted through ThreadHelper to the main thread, where the fragment
        // transactions run.
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                showGuideFragment();
            }
        });

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SELECTED_TRY_AGAIN, null);
    }

    @Override
    public void onSelectedNetwork(String ssid, boolean isEncrypted) {
        // An encrypted network opens the input page with the name filled in and an empty password;
        // an open network connects at once with an empty password.
        if (isEncrypted) {
            showNetworkInputFragment(ssid, "");
        } else {
            connect(ssid, "");
        }
    }

    @Override
    public void onSelectedAnotherNetwork() {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                showNetworkInputFragment("", "");
            }
        });

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SELECTED_ANOTHER_NETWORK, null);
    }

    @Override
    public void onSelectedNetworkInputNext(String ssid, String password) {
        connect(ssid, password);
    }

    @Override
    public void onSelectedNetworkInputBack() {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                showNetworkListFragment();
            }
        });
    }

    @Override
    public void onSelectedNetworkInputScan() {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                showNetworkListFragment();
            }
        });
    }

    /**
     * Close here, like back and close on the guide page, only tells the listener; the activity
     * does not finish itself.
     */
    @Override
    public void onSelectedDisconnectedClose() {
        if (callback != null) {
            ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                @Override
                public void run() {
                    callback.onSelectedClose();
                }
            });
        }

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SELECTED_CLOSE, null);
    }

    @Override
    public void onSelectedGuideBack() {
        if (callback != null) {
            ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                @Override
                public void run() {
                    callback.onSelectedClose();
                }
            });
        }

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SELECTED_CLOSE, null);
    }

    @Override
    public void onSelectedGuideClose() {
        if (callback != null) {
            ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                @Override
                public void run() {
                    callback.onSelectedClose();
                }
            });
        }

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SELECTED_CLOSE, null);
    }

    /**
     * Progress reaches the connecting page only while it is visible; updates that arrive while
     * another page is shown are dropped.
     */
    private void onConnProgressUpdated(int progress, boolean isConnected) {
        if (connectingFragment != null && connectingFragment.isVisible()) {
            connectingFragment.updateProgress(progress, isConnected);
        }
    }

    /**
     * Stops the configurer first, then hands the device id and URL to the listener on the main
     * thread; no page change happens here.
     */
    private void onConnSuccess(final String protaId, final String redirectUrl) {
        if (networkConfigurer != null) {
            networkConfigurer.stop();
        }

        if (callback != null) {
            ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                @Override
                public void run() {
                    callback.onApModeSuccess(protaId, redirectUrl);
                }
            });
        }
    }

    /**
     * Denied and failed attempts both end on the failure page, shown on the main thread.
     */
    private void onConnFailed(String ssid) {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                showConnFailFragment();
            }
        });
    }

    /**
     * Chooses the opening page after stopping any running configuration. When the isConfigured
     * flag is set, the head of the cached network list takes priority over the last-added network
     * and opens the prefilled input page; if neither exists, the list page opens. Otherwise a
     * last-added network is connected to at once and removed from storage; without one, the list
     * head or the list page is used.
     */
    public void showFirstFragment() {
        if (isAcitivityRunning == false) {
            return;
        }

        if (networkConfigurer != null) {
            networkConfigurer.stop();
        }

        Map<String, String> netInfo = getCachedLastAddedNetwork();

        boolean hasConfigured =  ApModeListener.sharedInstance().isConfigured;
        if (hasConfigured) {
            ArrayList<Map<String, String>> networkList = getCachedNetworkList();
            if (networkList != null && networkList.size() > 0) {
                netInfo = networkList.get(0);
            }

            if (netInfo != null) {
                showNetworkInputFragment(netInfo.get("ssid"), netInfo.get("password"));
            } else {
                showNetworkListFragment();
            }
        } else {
            if (netInfo != null) { // autoconnect last added netinfo
                // Removed before connecting, so a later call here, such as after a failure, does
                // not auto-connect again.
                Storage.removeItem(Constants.STORAGE_KEY_ADD_NEW_PROTA_LAST_NETWORK);
                connect(netInfo.get("ssid"), netInfo.get("password"));
            } else {
                ArrayList<Map<String, String>> networkList = getCachedNetworkList();
                if (networkList != null && networkList.size() > 0) {
                    netInfo = networkList.get(0);
                }

                if (netInfo != null) {
                    showNetworkInputFragment(netInfo.get("ssid"), netInfo.get("password"));
                } else {
                    showNetworkListFragment();
                }
            }

        }
    }

    /**
     * Each show method follows the same order: return if not running, remove the current page,
     * create the fragment if its field is null, replace the content view, record it as current,
     * then log the page view.
     */
    private void showNetworkInputFragment(String ssid, String password) {
        if (isAcitivityRunning == false) {
            return;
        }

        hideCurrentFragment();

        if (networkInputFragment == null) {
            networkInputFragment = new ApModeNetworkInputFragment();
        }

        // hideCurrentFragment nulls the field of the page it removes, so reopening the same page
        // always builds a new fragment, and update here acts on that fresh instance before it is
        // attached.
        networkInputFragment.update(ssid, password);

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_ap_mode_content_view, networkInputFragment);
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = networkInputFragment;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_NETWORK_INPUT_PAGE, null);
    }

    private void showNetworkListFragment() {
        if (isAcitivityRunning == false) {
            return;
        }

        hideCurrentFragment();

        if (networkListFragment == null) {
            networkListFragment = new ApModeNetworkListFragment();
        }

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_ap_mode_content_view, networkListFragment);
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = networkListFragment;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_NETWORK_LIST_PAGE, null);
    }

    private void showConnectingFragment(String ssid) {
        if (isAcitivityRunning == false) {
            return;
        }

        hideCurrentFragment();

        if (connectingFragment == null) {
            connectingFragment = new ApModeConnectingFragment();
        }

        HashMap<String, Object> context = new HashMap<>();
        context.put("ssid", ssid);
        context.put("selectedProtaType", selectedProtaType);

        // start receives the ssid and device type before the fragment is attached;
        // hideCurrentFragment calls stop when the page leaves.
        connectingFragment.start(context);

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_ap_mode_content_view, connectingFragment);
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = connectingFragment;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_CONNECTING_PAGE, null);
    }

    private void showConnFailFragment() {
        if (isAcitivityRunning == false) {
            return;
        }

        hideCurrentFragment();

        if (connFailFragment == null) {
            connFailFragment = new ApModeConnFailFragment();
        }

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_ap_mode_content_view, connFailFragment);
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = connFailFragment;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_FAIL_PAGE, null);
    }

    private void showDisconnectedFragment() {
        if (isAcitivityRunning == false) {
            return;
        }

        hideCurrentFragment();

        if (disconnectedFragment == null) {
            disconnectedFragment = new ApModeDisconnectedFragment();
        }

        HashMap<String, Object> context = new HashMap<>();
        context.put("selectedProtaType", selectedProtaType);

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_ap_mode_content_view, disconnectedFragment);
        // update is called after replace is queued but before the transaction commits.
        disconnectedFragment.update(context);
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = disconnectedFragment;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_DISCONNECTED_PAGE, null);
    }

    private void showGuideFragment() {
        if (isAcitivityRunning == false) {
            return;
        }

        hideCurrentFragment();

        if (guideFragment == null) {
            guideFragment = new ApModeGuideFragment();
        }

        HashMap<String, Object> context = new HashMap<>();
        // The guide page reached from a failed attempt shows a close button and no back button.
        context.put("isCloseButtonEnable", true);
        context.put("isBackButtonEnable", false);
        context.put("selectedProtaType", selectedProtaType);

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_ap_mode_content_view, guideFragment);

        guideFragment.update(context);

        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = guideFragment;

        // Update ui
        if (callback != null) {
            // Called directly rather than through runOnMain; the only caller already runs this
            // method inside a runOnMain block.
            callback.onShowGuidePage();
        }

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_GUIDE_PAGE, null);
    }

    /**
     * Removes the current page and nulls both currentFragment and the field that held it, so the
     * next show of that page builds a new fragment. The connecting page is stopped before it is
     * removed.
     */
    private void hideCurrentFragment() {
        if (currentFragment != null) {
            if (currentFragment == connectingFragment) {
                connectingFragment.stop();
            }

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(currentFragment);
            fragmentTransaction.commitAllowingStateLoss();

            if (currentFragment == networkInputFragment) {
                networkInputFragment = null;
            } else if (currentFragment == networkListFragment) {
                networkListFragment = null;
            } else if (currentFragment == connectingFragment) {
                connectingFragment = null;
            } else if (currentFragment == connFailFragment) {
                connFailFragment = null;
            } else if (currentFragment == disconnectedFragment) {
                disconnectedFragment = null;
            } else if (currentFragment == guideFragment) {
                guideFragment = null;
            }
        }
        // Cleared even when nothing was showing, so callers can count on null afterwards.
        currentFragment = null;
    }

    /**
     * Shows the connecting page, saves the network at the front of the remembered list, then
     * starts the configurer, whose events drive the next page.
     */
    private void connect(String ssid, String password) {
        showConnectingFragment(ssid);

        // A null password is stored and sent as an empty string.
        if (password == null) {
            password = "";
        }

        // Save networks
        ArrayList<Map<String, String>> networkList = getCachedNetworkList();
        // The list is rebuilt with the chosen network first, then up to four earlier entries with
        // other ssids. At most five are kept, and a reused ssid moves to the front with its new
        // password. For example, cached [B, A, C, D, E, F] and connecting to A gives [A, B, C, D,
        // E].
        ArrayList<Map<String, String>> newNetworkList = new ArrayList<Map<String, String>>();

        Map<String, String> netInfo = new HashMap<>();
        netInfo.put("ssid", ssid);
        netInfo.put("password", password);
        newNetworkList.add(netInfo);

        if (networkList != null) {
            for (Map<String, String> info : networkList) {
                if (info != null && info.get("ssid").equals(ssid) == false) {
                    if (newNetworkList.size() < 5) {
                        newNetworkList.add(info);
                    }
                }
            }
        }

        // A storage failure is logged and the connection still goes ahead.
        try {
            Storage.setItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, Util.toJson(newNetworkList));
        } catch (Exception e) {
            Log.e(TAG, "Failed to store network info in storage.", e);
        }

        // Connect to AP
        if (networkConfigurer == null) {
            // The shared configurer is fetched once and kept, so onDestroy and showFirstFragment
            // can stop it.
            networkConfigurer = ProtaNetworkConfigurer.getSharedInstance();
        }

        // protaId may be null here if the intent carried none and updateContext was never called.
        networkConfigurer.start(
                protaId,
                ssid, password,
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                new ProtaNetworkConfigurer.OnProtaNetworkConfigureEventListener() {
                    @Override
                    public void onProgressUpdated(int state) {
                        // Progress always arrives as not yet connected; only onBeforeMoveToFtl
                        // marks the page connected.
                        onConnProgressUpdated(state, false);
                    }

                    @Override
                    public void onConnected(String protaId, String redirectUrl) {
                        onConnSuccess(protaId, redirectUrl);
                    }

                    @Override
                    public void onDeniedConnect(String ssid) {
                        onConnFailed(ssid);
                    }

                    @Override
                    public void onFailedConnect(String ssid) {
                        onConnFailed(ssid);
                    }
                }
        );
    }

    /**
     * Falls back to the S type constant when no type is stored.
     */
    private String getSelectedProtaType() {
        String result = Storage.getItem(Constants.STORAGE_KEY_AP_MODE_PROTA_TYPE, null);
        if (result == null) {
            result = Constants.AP_MODE_PROTA_TYPE_S;
        }
        return result;
    }

    /**
     * Reads the single network saved under the last-network key; a missing key or unreadable JSON
     * yields null, and parse errors are logged.
     */
    private Map<String, String> getCachedLastAddedNetwork() {
        Map<String, String> result = null;
        try {
            String cachedString = Storage.getItem(Constants.STORAGE_KEY_ADD_NEW_PROTA_LAST_NETWORK, null);
            if (cachedString != null) {
                result = (Map<String, String>) Util.fromJson(cachedString, Map.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get network info user input.", e);
        }
        return result;
    }

    /**
     * Parses the remembered network list written by connect; it returns null when nothing is
     * stored or the JSON cannot be read.
     */
    private ArrayList<Map<String, String>> getCachedNetworkList() {
        ArrayList<Map<String, String>> result = null;
        try {
            String cachedString = Storage.getItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, null);
            if (cachedString != null) {
                result = (ArrayList<Map<String, String>>) Util.fromJson(cachedString, ArrayList.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get network info user input.", e);
        }
        return result;
    }
}
