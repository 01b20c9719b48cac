/*
 * Drives a device's switch into and out of beta mode: URL request events that carry the beta query
 * key lead to a confirmation dialog, and on confirmation a POST with the device id and values from
 * that URL goes to the server. A successful reply stores the returned configuration, persists the
 * Enable mode and the alternate host, and posts a sidebar event; deactivation sends a DELETE and
 * undoes all of that but the host. Mode, host and configuration live in Storage under separate
 * keys. The URL status parsed by handleEvent is kept in a field so the later activation request
 * can read it.
 */
package com.dalretia.web_controllers.beta_mode;

import android.app.Activity;
import android.app.DialogFragment;

import com.dalretia.events.Event;
import com.dalretia.events.EventHandler;
import com.dalretia.events.types.OpenAppRequestEvent;
import com.dalretia.events.types.SidebarEvent;
import com.dalretia.events.types.UrlRequestEvent;
import com.dalretia.nativeapi.device.Device;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.utility.PToast;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.utility.Util;
import com.dalretia.utility.dialog.PAlertDialogFragment;
import com.dalretia.utility.http.HttpClient;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.dalretia.web_controllers.urlstatus.UrlStatus;
import com.dalretia.web_controllers.urlstatus.UrlStatusBuilder;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getSharedInstance; the private constructor keeps callers
 * from making others.
 */
public class BetaModeHandler implements EventHandler {
    public enum DeviceBetaMode {
        Disable(0),
        Enable(1)
        ;

        int mode;

        DeviceBetaMode(int _mode) {
            mode =_mode;
        }

        int getValue() {
            return mode;
        }

    }

    public interface BetaModeDialogListener {
        void onPositive();
        void onNegative();
    }

    static BetaModeHandler sharedInstance;

    static final String TAG = BetaModeHandler.class.getSimpleName();
    /**
     * Set by each UrlRequestEvent, even one without the beta key;
     * sendDeviceActivateRequestToProtaSpace sends nothing while it is still null.
     */
    UrlStatus activateUrlStatus;

    /**
     * Replaced on each showBetaDialog call; the dialog callbacks read it at click time, so they
     * reach the most recently passed listener.
     */
    BetaModeDialogListener dialogListener;

    public static BetaModeHandler getSharedInstance() {
        if(sharedInstance == null)
            sharedInstance = new BetaModeHandler();
        return sharedInstance;
    }

    private BetaModeHandler() {

    }

    private boolean isNewMode(DeviceBetaMode mode) {
        // With nothing stored the current mode reads as Disable, so isNewMode(Enable) is then
        // true.
        return getDeviceBetaMode() != mode;
    }

    public DeviceBetaMode getDeviceBetaMode() {
        Object mode = Storage.loadCustomObject(Constants.BETA_MODE_STORAGE_KEY, DeviceBetaMode.class);
        // No stored value means beta mode was never switched on, so Disable is the default.
        if(mode == null)
            mode = DeviceBetaMode.Disable;
        return (DeviceBetaMode) mode;
    }

    private void setDeviceBetaMode(DeviceBetaMode betaMode) {
        // The matching Firebase event is logged before saving, on every call, even when the mode
        // equals the stored one.
        if(betaMode == DeviceBetaMode.Enable) {
            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_TESTMODE_ACTIVATED, null);
        } else if(betaMode == DeviceBetaMode.Disable) {
            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_TESTMODE_DEACTIVATED, null);
        }

        Storage.saveCustomObject(Constants.BETA_MODE_STORAGE_KEY, betaMode);
    }

    /**
     * Unlike device beta mode, regardless of on or off, beta prota host will memorized by cache
     */
    private void setBetaProtaHost(String betaHost) {
        Storage.saveCustomObject(Constants.BETA_MODE_STORAGE_PROTA_HOST_KEY, betaHost);
    }

    public String getBetaProtaHost() {
        Object host = Storage.loadCustomObject(Constants.BETA_MODE_STORAGE_PROTA_HOST_KEY, String.class);
        // Falls back to Constants.PROTA_HOST until an activation has stored another host.
        if(host == null) {
            host = Constants.PROTA_HOST;
        }
        return (String) host;
    }

    public void showBetaDialog(Activity activity, String message, BetaModeDialogListener listener) {
        dialogListener = listener;
        PAlertDialogFragment.showDialog(activity, Constants.DEFAULT_DIALOG_TITLE, message, new PAlertDialogFragment.PAlertDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                dialogListener.onPositive();
            }

            @Override
            public void onNegativeClick(DialogFragment dialogFragment) {
                dialogListener.onNegative();
            }
        });
    }

    @Override
    public void handleEvent(Event event) {
        if(event instanceof OpenAppRequestEvent) {

            return;

        } else if(event instanceof UrlRequestEvent) {
            // The payload is cast to String without a check, so a UrlRequestEvent must carry a URL
            // string.
            String eventUrl = (String) event.getRequestPayload();
            activateUrlStatus = UrlStatusBuilder.build(eventUrl, TAG);
            // Only the presence of the beta key matters here; its value is sent later in the POST
            // body.
            String beta = activateUrlStatus.sourceQueries.get(Constants.BETA_MODE_URL_QUERY_KEY);
            if(beta != null)
                tryToActivateDeviceBetaMode();
            return;
        }
    }



    private void tryToActivateDeviceBetaMode() {
        // An already enabled device gets a toast instead of the dialog; declining the dialog
        // changes nothing.
        if(isNewMode(DeviceBetaMode.Enable)) {
            // The dialog is attached to the web container's shared activity, so one must exist
            // when the URL event arrives.
            showBetaDialog(WebContainerControllerActivity.getSharedInstance(), "Activate Device Beta Mode?", new BetaModeDialogListener() {
                @Override
                public void onPositive() {
                    sendDeviceActivateRequestToProtaSpace();
                }

                @Override
                public void onNegative() {

                }
            });
        } else {
            PToast.toast("Already activate Device Beta Mode!");
        }
    }

    public void sendDeviceActivateRequestToProtaSpace() {
        if(activateUrlStatus != null) {
            Device device = new Device();
            Map<String, String> deviceInfo = device.getDeviceInfo(null);

            Map<String, String> data = new HashMap<>();
            // The device uuid identifies this device to the server, both here and in the DELETE
            // request.
            data.put(Constants.BETA_MODE_URL_QUERY_DID, deviceInfo.get("uuid"));
            data.put(Constants.BETA_MODE_URL_QUERY_KEY, activateUrlStatus.sourceQueries.get(Constants.BETA_MODE_URL_QUERY_KEY));
            data.put(Constants.BETA_MODE_URL_QUERY_UID, activateUrlStatus.sourceQueries.get(Constants.BETA_MODE_URL_QUERY_UID));

            // On success the configuration is stored first, then the Enable mode and the alternate
            // host, and only then is the sidebar event posted; on error only the exception message
            // is toasted and nothing stored changes.
            HttpClient.getInstance().sendBetaRequest("POST", data, new ThreadHelper.CompleteCallBackCodeBlock<String>() {
                @Override
                public void onComplete(String data) {
                    saveBetaConfiguration(data);
                    setDeviceBetaMode(DeviceBetaMode.Enable);
                    setBetaProtaHost(Constants.PROTA_HOST_PT);
                    notifyToSidebarToActivateBetaMode();
                    PToast.toast("Beta Mode activated!");
                }

                @Override
                public void onError(Exception e) {
                    PToast.toast(e.getMessage());
                }
            });
        }
    }

    public void sendDeviceDeactivateRequestToProtaSpace() {
        Device device = new Device();
        Map<String, String> deviceInfo = device.getDeviceInfo(null);
        Map<String, String> data = new HashMap<>();
        data.put(Constants.BETA_MODE_URL_QUERY_DID, deviceInfo.get("uuid"));

        // Only the device id is sent; on success the configuration and mode are cleared, but the
        // host set at activation stays.
        HttpClient.getInstance().sendBetaRequest("DELETE", data, new ThreadHelper.CompleteCallBackCodeBlock<String>() {
            @Override
            public void onComplete(String data) {
                deleteBetaConfiguration();
                setDeviceBetaMode(DeviceBetaMode.Disable);
                notifyToSidebarToDeactivateBetaMode();
                PToast.toast("Beta Mode deactivated!");
            }

            @Override
            public void onError(Exception e) {
                PToast.toast(e.getMessage());
            }
        });
    }

    private void saveBetaConfiguration(String data) {
        try {
            // The reply must be JSON whose data field is itself a JSON string, which is parsed a
            // second time into a map before storing.
            JSONObject jsonObject = new JSONObject(data);
            String configuration = jsonObject.getString("data");
            @SuppressWarnings("unchecked")
            Map<String, Object> configMap = Util.fromJson(configuration, Map.class);
            Storage.saveCustomObject(Constants.BETA_MODE_STORAGE_CONFIG_KEY, configMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteBetaConfiguration() {
        Storage.deleteCustomObject(Constants.BETA_MODE_STORAGE_CONFIG_KEY);
    }

    private void notifyToSidebarToActivateBetaMode() {
        SidebarEvent sidebarEvent = new SidebarEvent(SidebarEvent.SidebarEventType.EnableBeta);
        // Posted on the default EventBus so any subscriber for SidebarEvent can react without
        // holding a reference to this class.
        EventBus.getDefault().post(sidebarEvent);
    }

    private void notifyToSidebarToDeactivateBetaMode() {
        SidebarEvent sidebarEvent = new SidebarEvent(SidebarEvent.SidebarEventType.DisableBeta);
        EventBus.getDefault().post(sidebarEvent);
    }
}
