package com.dalretia.apmode;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Add Prota Activity
 * Activity that manages two modes of addin prota. Normal (in-home) and AP (out-of-home) Mode.
 */
public class AddProtaActivity extends AppCompatActivity implements ApModeSelProtaFragment.OnApModeSelProtaEventListener, ApModeEmailFragment.OnApModeEmailEventListener,
        ApModeAddProtaNetInputFragment.OnApModeAddProtaNetInputEventListener, ApModeGuideFragment.OnApModeGuideEventListener,
        ApModeNetworkListFragment.OnApModeNetworkListEventListener {

    ///////////////////////////////////////////////////////////
    // Callback related declarations.
    //////////////////////////////////////////////////////////
    // Callback interface.
    public interface OnAddProtaActivityEventListener {
        void onSelectedClose();
        void onActivityResumed();
        void onApModeEmailConfigured(String email);
        void onShowGuidePage();
    }
    // Callback interface is only available as singleton pattern as it cannot be statically accessed.
    private static OnAddProtaActivityEventListener callback;
    // Getter for local shared instance.
    private static AddProtaActivity sharedInstance;
    public static AddProtaActivity getSharedInstance()
    {
        return sharedInstance;
    }

    /**
     * Log tag shared by the storage helpers below.
     */
    private static String TAG = "AddProtaActivity";

    /**
     * True only between onResume and onPause.
     */
    private boolean isAcitivityVisible      = false;
    /**
     * True from onCreate until onDestroy.
     */
    private boolean isAcitivityRunning      = false;
    private boolean isNormalMode            = false;

    //////////////////////////////////////////////////////////////////
    // Framgment related declarations and definitions.
    // Single top flow.
    //////////////////////////////////////////////////////////////////
    // references to all fragments that are in ap mode flow.
    private ApModeSelProtaFragment selProtaFragment;
    private ApModeEmailFragment emailFragment;
    private ApModeAddProtaNetInputFragment networkInputFragment;
    private ApModeNetworkListFragment networkListFragment;
    private ApModeGuideFragment guideFragment;

    // Fragment references. Contexts for local identification.
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    // Holds reference to current fragment if necessary.
    private Fragment        currentFragment;
    // Context cached as passed to the activity.
    private String          currentProtaType;
    private String          currentSsid;
    private String          currentPassword;


    //////////////////////////////////////////////////////////////////
    // Helper functions
    //////////////////////////////////////////////////////////////////
    public void updateContext(Map<String, Object> newContext) {
        // A null map or a missing key both reset AP mode to false; a non-Boolean value would throw
        // ClassCastException on the cast.
        if (newContext != null && newContext.get("isNormalMode") != null) {
            this.isNormalMode = (Boolean)newContext.get("isNormalMode");
        } else {
            this.isNormalMode = false;
        }
    }

    /**
     * Static, so the listener outlives this activity and is shared by every instance until it is
     * replaced.
     */
    public static void setEventListener(OnAddProtaActivityEventListener newCallback)
    {
        callback = newCallback;
    }

    public boolean isVisible()
    {
        return this.isAcitivityVisible;
    }

    public boolean isRunning()
    {
        return this.isAcitivityRunning;
    }

    public boolean isReadyForApMode()
    {
        // currentFragment is set only by the network input, network list and guide screens, so
        // this stays true until one of the other two replaces the guide.
        if (this.currentFragment != null && this.currentFragment == this.guideFragment) {
            return true;
        }

        return false;
    }


@Override
    public void onStart() {
        super.onStart();

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_OPEN, null);
}

    @Override
    public void onStop() {
        super.onStop();

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_CLOSE, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_prota);

        // Set local shared instance.
        this.sharedInstance = this;
        // Set activity flags.
        this.isAcitivityRunning = true;

        // Raw SSID from the launching intent; it is Base64-encoded only when the network input
        // screen is filled.
        this.currentSsid = getIntent().getStringExtra("ssid");
        this.currentPassword = "";
        this.currentProtaType = "";

        fragmentManager = getFragmentManager();

        selProtaFragment = new ApModeSelProtaFragment();
        emailFragment = new ApModeEmailFragment();
        networkInputFragment = new ApModeAddProtaNetInputFragment();
        networkListFragment = new ApModeNetworkListFragment();
        // New fragment objects are made on every create, including a recreation.
        guideFragment = new ApModeGuideFragment();

        // Only show fragment view if savedInstance store is null.
        if (savedInstanceState == null) {
            // Show Select Prota type screen.
            showSelProtaFragment();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        this.isAcitivityVisible = true;

        // Send Event
        if (callback != null) {
            callback.onActivityResumed();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Reset activity flags.
        this.isAcitivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reset activity flags.
        this.isAcitivityRunning = false;
        // Clears the static only if it still points here, so a newer instance created before this
        // one is destroyed keeps its reference.
        if (sharedInstance == this) {
            sharedInstance = null;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Only a true "finish" extra does anything; other new intents are ignored and getIntent
        // still returns the original intent.
        Boolean isFinish = intent.getBooleanExtra("finish", false);
        // Clears values.
        if (isFinish) {
            isAcitivityVisible = false;
            // Cleared at once, so getSharedInstance returns null before onDestroy runs.
            sharedInstance = null;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Check where you are and return back to previous view.
        // Ap mode sequence.
        if (emailFragment.isVisible()) {
            // 1. Explicitly go back to the previous screen. No need to check preceding context of email screen.
            showSelProtaFragment();
        } else if(networkInputFragment.isVisible()) {
            // 2. No need to check preceding context of connection screen, instead must go to email screen.
            showEmailFragment();
        } else if(networkListFragment.isVisible()) {
            // 3. The network list is opened from the network input screen, so go back to it.
            showNetworkInputFragment();
        } else if(guideFragment.isVisible()) {
            // 4. No need to check preceding context to send systemback event to subscribers, instead must simply show
            //    network input screen.
            showNetworkInputFragment();
        } else {
            // Reached from the select-type screen or when no AP-mode fragment is visible; closing
            // is left to the listener.
            callback.onSelectedClose();
        }
    }

    //////////////////////////////////////////////////////////////////
    // Callbacks for fragment navigation.
    // Callbacks override fragment event listeners' interface implementations.
    // If a fragment handles navigation, Fragment Event Listeners can be used!
    //////////////////////////////////////////////////////////////////
    // SelProta fragment
    @Override
    public void onSelectedSelProtaNext(String newProtaType) {
        // 1. Go to email.
        showEmailFragment();
        // 2. Cache.
        currentProtaType = newProtaType;
        // The order relative to showEmailFragment does not matter, because the email screen reads
        // only the cached email.
        cacheSelProta(newProtaType);
    }

    @Override
    public void onSelectedSelProtaBack(){
        // Back sequence is defined as undoing previous input and going to the previous user action state.
        // HomeFragment -> AddProtmainActivity -> Add Prota
        // Ap Mode Sequence
        // [Add Prota] -> Sel Prota -> Sel Email -> Sel Network Connection -> Go back to Manual -> Add Prota

        // Back to previous screen.
        callback.onSelectedClose();
    }

    // Email fragment
    @Override
    public void onSelectedEmailNext(String newEmail) {
        // 1. Go to network input.
        showNetworkInputFragment();
        // 2. Cache email.
        cacheEmail(newEmail);
        // 3. Notify email was set on manual
        if(callback != null) {
            // Sent after the email is cached, so the listener can read it back from Storage.
            callback.onApModeEmailConfigured(newEmail);
        }
    }

    @Override
    public void onSelectedEmailBack(){
        // Go back to SelProta
        showSelProtaFragment();
    }

    // Network Input fragment
    @Override
    public void onSelectedAddProtaNetInputNext(String ssid, String password) {
        showGuideFragment();
        cacheConnectionData(ssid, password);
    }

    @Override
    public void onSelectedAddProtaNetInputScan() {

        // Show Network List
        showNetworkListFragment();


    }

    @Override
    public void onSelectedNetwork(String ssid, boolean isEncrypted) {
        // Do nothing.
    }

    @Override
    public void onSelectedAnotherNetwork() {
        // Do nothing.
    }

    @Override
    public void onSelectedAddProtaNetInputBack() {
        // Go back to SelEmail.
        showEmailFragment();
    }

    // Guide fragment
    @Override
    public void onSelectedGuideBack() {
        // Go back to Network input
        showNetworkInputFragment();
    }

    @Override
    public void onSelectedGuideClose() {
        // Do nothing.
    }


    //////////////////////////////////////////////////////////////////
    // Fragment navigation functions.
    //////////////////////////////////////////////////////////////////
    private void showSelProtaFragment() {
        this.fragmentTransaction = fragmentManager.beginTransaction();
        // Set current context.
        selProtaFragment.update(currentProtaType);
        fragmentTransaction.replace(R.id.activity_add_prota_content_view, selProtaFragment);
        // Allows navigation after onSaveInstanceState without an IllegalStateException, at the
        // cost of losing this transaction if state is restored.
        fragmentTransaction.commitAllowingStateLoss();

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_SHOW_PROTA_TYPE_PAGE, null);
    }


    private void showEmailFragment() {
        String cachedEmail = getCachedEmail();

        // A null cache and an empty cache both show an empty field.
        if(cachedEmail != null && cachedEmail.length() > 0) {
            emailFragment.update(cachedEmail);
        } else {
            emailFragment.update("");
        }

        this.fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_add_prota_content_view, emailFragment);
        fragmentTransaction.commitAllowingStateLoss();
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_SHOW_EMAIL_PAGE, null);
    }

    private void showNetworkInputFragment() {
        // Encoded so it can be compared with the SSID in the cached entries; a missing intent SSID
        // becomes "", not null.
        String ssid = this.currentSsid != null ? Util.encodeBase64String(this.currentSsid) : "";
        String password = this.currentPassword;

        // With a non-null ssid this always returns a map, either a matching entry, the first list
        // item, or an entry holding only the ssid.
        Map<String, String> lastNetworkInfo = getCachedConnectionData(ssid);

        // Intent SSID present and no password typed: reuse a cached password only when the cached
        // SSID is the same. A fallback first item for another network is rejected by this equality
        // check.
        if(ssid != null && !ssid.equals("") && password.equals("")) {
            if(lastNetworkInfo != null && ssid.equals(lastNetworkInfo.get("ssid"))) {
                password = lastNetworkInfo.get("password");
            }
        } else if((ssid == null || ssid.equals("")) && lastNetworkInfo != null){
            ssid = lastNetworkInfo.get("ssid");
            password = lastNetworkInfo.get("password");
        }

        // Set context.
        networkInputFragment.update(ssid, password);

        this.fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_add_prota_content_view, networkInputFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // Marks the active screen for isReadyForApMode.
        this.currentFragment = networkInputFragment;

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_SHOW_NETWORK_PAGE, null);
    }

    private void showNetworkListFragment() {

        this.fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activity_add_prota_content_view, networkListFragment);
        fragmentTransaction.commitAllowingStateLoss();
        this.currentFragment = networkListFragment;

        // Update network scan results to view.
        networkListFragment.updateNetworkList();

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_VIEW_SHOW_NETWORK_LIST_PAGE, null);
    }

    private void showGuideFragment() {
        this.fragmentTransaction = fragmentManager.beginTransaction();

        // Populate context data.
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("selectedProtaType", currentProtaType);
        // The guide offers back navigation but no close button in this flow.
        context.put("isCloseButtonEnable", false);
        context.put("isBackButtonEnable", true);
        // Set the context.
        guideFragment.update(context);

        // Show Guide.
        fragmentTransaction.replace(R.id.activity_add_prota_content_view, guideFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // From here isReadyForApMode returns true.
        this.currentFragment = guideFragment;

        // Notify of reaching AP mode ready.
        if (callback != null) {
            // Sent after the guide transaction is committed and currentFragment is set, so the
            // listener sees the activity as ready.
            callback.onShowGuidePage();
        }

        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_SHOW_GUIDE_PAGE, null);
    }

    ///////////////////////////////////////////////////////////////
    // Cache system
    ///////////////////////////////////////////////////////////////
    private void cacheSelProta(String newProtaType) {
        if(newProtaType != null) {
            Storage.setItem(Constants.STORAGE_KEY_AP_MODE_PROTA_TYPE, newProtaType);

            FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_CONFIGURED_PROTA_TYPE, "type", newProtaType);

        }
    }

    private String getCachedSelProta() {
        return Storage.getItem(Constants.STORAGE_KEY_AP_MODE_PROTA_TYPE, "");
    }

    private void cacheEmail(String newEmail) {
        if(newEmail != null) {
            // A null email is not cached and is not logged.
            Storage.setItem(Constants.STORAGE_KEY_AP_MODE_EMAIL, newEmail);

            FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_CONFIGURED_EMAIL, "email", newEmail);
        }
    }

    private String getCachedEmail() {
        return Storage.getItem(Constants.STORAGE_KEY_AP_MODE_EMAIL, "");
    }


    private void cacheConnectionData(String ssid, String password) {
        // A null SSID stores nothing and logs nothing.
        if (ssid != null) {
            // Store last entered network.
            Map<String, String> item = new HashMap<>();
            item.put("ssid", ssid);
            item.put("password", password);
            // A storage or JSON failure is only logged; the analytics event below is still sent.
            try {
                Storage.setItem(Constants.STORAGE_KEY_ADD_NEW_PROTA_LAST_NETWORK, Util.toJson(item));
            } catch (Exception e) {
                Log.e(TAG, "Failed to store last network user input in storage.", e);
            }


            // password must be non-null whenever ssid is non-null, because its length is read
            // here.
            boolean hasPassword = password.length() > 0 ? true : false;

            FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_ADD_PROTA_VIEW_CONFIGURED_NETWORK, "ssid", ssid, "hasPassword", hasPassword ? "true" : "false");

        }
    }



    private Map<String, String> getCachedConnectionData(String ssid) {
        Map<String, String> info = null;

        if (ssid != null) {

            Map<String, String> lastNetwork = getCachedLastAddedNetwork();

            // The last entered network wins over the stored network list when the SSIDs match.
            if(lastNetwork != null && ssid.equals(lastNetwork.get("ssid"))) {
                info = lastNetwork;
            } else {
                ArrayList<Map<String, String>> networks = getCachedNetworkList();

                if(networks != null && networks.size() > 0) {
                    for(Map<String, String> item : networks) {
                        if(item != null && ssid.equals(item.get("ssid"))) {
                            info = item;
                            break;
                        }
                    }

                    // Default to the first item.
                    if(info == null) {
                        // No entry matches, so the first stored network is returned even though
                        // its SSID differs from the one requested.
                        info = networks.get(0);
                    }
                } else {
                    // Neither the last network nor the list has an entry, so a map with only the
                    // requested SSID is returned.
                    info = new HashMap<String, String>();
                    info.put("ssid", ssid);
                }
            }
        }
        return info;
    }

    private Map<String, String> getCachedLastAddedNetwork() {
        Map<String, String> network = null;
        String cachedNetwork = null;

        try {
            // Returns null when nothing is stored or the JSON cannot be parsed.
            cachedNetwork = Storage.getItem(Constants.STORAGE_KEY_ADD_NEW_PROTA_LAST_NETWORK, null);
            if (cachedNetwork != null) {
                network = (Map<String, String>) Util.fromJson(cachedNetwork, Map.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get network info user input.", e);
        }

        return network;
    }

    private ArrayList<Map<String, String>> getCachedNetworkList() {
        ArrayList<Map<String, String>> networks = null;
        String cachedNetworks = null;


        try {
            // Read here but never written by this activity; a missing or unparsable value gives
            // null.
            cachedNetworks = Storage.getItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, null);
            if (cachedNetworks != null) {
                networks = (ArrayList<Map<String, String>>) Util.fromJson(cachedNetworks, ArrayList.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get network info user input.", e);
        }

        return networks;
    }

}
