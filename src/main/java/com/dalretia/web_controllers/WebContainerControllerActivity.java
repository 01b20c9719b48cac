/*
 * Hosts the app's main screen: a ProtaSpace web controller plus a cache of per-app web controllers
 * stacked in one container, with a drawer sidebar, an error page and a motion-triggered sidebar
 * opener. Bus events arrive through handleEvent and are routed to URL loading, app opening,
 * location permission and GPS flows, connection-mode handling and error display. Connection events
 * drive three setup sub-activities (add, AP mode, not configured), tracked by currentSubActivity
 * and opened or finished through showActivity and hideActivity intents. Location answers go back
 * through the stored permission event, either at once or after a settings screen, whose return is
 * detected in onResume through waitingPermissionSettingType. onCreate must build the ProtaSpace
 * controller first, since display switching, the drawer and error handling all read
 * currentDisplayingController.
 */
package com.dalretia.web_controllers;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalretia.ProtaApplication;
import com.dalretia.animation.PAnimation;
import com.dalretia.apmode.AddProtaActivity;
import com.dalretia.apmode.ApModeActivity;
import com.dalretia.apmode.ApModeNetworkListFragment;
import com.dalretia.apmode.NotConfigActivity;
import com.dalretia.events.Event;
import com.dalretia.events.EventHandler;
import com.dalretia.events.types.NativeApiEvent;
import com.dalretia.events.types.OpenAppRequestEvent;
import com.dalretia.events.types.PageFinishedEvent;
import com.dalretia.events.types.PermissionRequestEvent;
import com.dalretia.events.types.ProtaConnectionEvent;
import com.dalretia.events.types.UrlRequestEvent;
import com.dalretia.events.types.WebViewReceivedErrorEvent;
import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.nativeapi.util.NetworkUtil;
import com.dalretia.prota.R;
import com.dalretia.prota_interaction.ApModeEndpoint;
import com.dalretia.prota_interaction.PSEndpoint;
import com.dalretia.prota_interaction.ProtaController;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.sidebar.SidebarFragment;
import com.dalretia.state_management.AppAction;
import com.dalretia.state_management.AppStore;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.utility.dialog.PAlertDialogFragment;
import com.dalretia.utility.dialog.RatingBox;
import com.dalretia.web_controllers.error_page.ErrorPage;
import com.dalretia.web_controllers.popup.InternalPageActivity;
import com.dalretia.web_controllers.protaapp.ProtaAppController;
import com.dalretia.web_controllers.protaspace.ProtaSpaceController;
import com.dalretia.web_controllers.urlstatus.UrlStatus;
import com.dalretia.web_controllers.urlstatus.UrlStatusBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The runtime-permissions annotation lets the dispatcher class named after this activity route
 * ACCESS_FINE_LOCATION requests to the annotated methods near the end of the class.
 */
@RuntimePermissions
public class WebContainerControllerActivity extends AppCompatActivity implements EventHandler, SensorEventListener {
    private static final String TAG = WebContainerControllerActivity.class.getSimpleName();

    /**
     * Assigned in onCreate and never reset in this class, so it keeps pointing at the most
     * recently created instance.
     */
    private static WebContainerControllerActivity sharedInstance;

    /**
     * layout and webViewLayout are looked up with the same container id, so they refer to the same
     * view; every web controller is added to it as a child.
     */
    ViewGroup layout;
    ViewGroup webViewLayout;

    ProtaSpaceController protaSpaceController;
    /**
     * The controller now on screen. URL requests, the drawer's state context and error recovery
     * all act on it, so it must be set by setupProtaSpaceController before any of them runs.
     */
    WebViewController currentDisplayingController;

    DrawerLayout drawerLayout;
    ErrorPage errorPage;

    SidebarFragment sidebar;
    CardView sidebarOpener;
    /**
     * Set true as soon as the fade-in starts and false as soon as the fade-out starts, so sensor
     * readings while the opener is up do not restart its animation.
     */
    boolean isOpenerOpened = false;

    SensorManager sensorManager;
    Sensor motionSensor;
    /**
     * Previous y-axis gyroscope reading, compared with the next one to detect a sudden jump.
     */
    double lastYRotation = 0;

    /**
     * Returns null until the first onCreate has run.
     */
    public static WebContainerControllerActivity getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The latest permission request. Every result string goes through its callback, so answers
     * given later, after a dialog or a settings screen, reach this event; a newer request replaces
     * it.
     */
    PermissionRequestEvent permissionEvent;
    /**
     * Records which settings screen was opened, so that onResume can check the outcome on return;
     * it is reset after each check.
     */
    String waitingPermissionSettingType = "";

    // This map is only for ProtaAppController
    LinkedHashMap<String, ProtaAppController> protaAppControllers = new LinkedHashMap<>();

    // For subactivities (add prota, ap mode, not config)
    Class currentSubActivity;
    /**
     * True for about two seconds after AP mode reports success. While it is set, a finished load
     * of the FTL url also triggers the move back to the container.
     */
    boolean isApModeSuccess;

    /**
     * Setup order matters: the ProtaSpace controller is built before the sidebar and error
     * handling, which read the current controller. Any exception is logged and swallowed so the
     * activity still opens, but every step after the failing one is skipped; the catch only adds
     * the ProtaSpace controller if the failure came before it existed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_container_controller);
        // Published before setup, so getSharedInstance already returns this activity during the
        // calls below.
        sharedInstance = this;

        try {
            // Dispatch actions to make state to be available
            AppStore.getInstance().dispatch(AppAction.getAppActionForSystemIsReady());
            AppStore.getInstance().dispatch(AppAction.getAppActionForUpdateAllProtaState());

            // Stores a random UUID only when none is saved yet, so later launches keep the first
            // one.
            generateRandomDeviceUUIDIfCan();
            // Sets currentDisplayingController, which the drawer callbacks and error handler need.
            setupProtaSpaceController();
            // Prepare Firebase
            FirebaseLogger.getSharedInstance();

            // Pairs with the save in onStop, so cookies persist across visible sessions.
            Cookie.getSharedInstance().loadAllCookies();

            setupErrorPage();
            setupSidebarLayout();
            setupSidebarListeners();
            setupMotionSensorListener();
            // Beta builds (package name ending in "beta") show the notice first and reach the
            // guide check only when the notice is dismissed; other builds go straight to the guide
            // check.
            if (getPackageName().endsWith("beta")) {
                showBetaNoticeIfCan();
            } else {
                showGuidePageIfCan();
            }

            // Rating Box
            RatingBox.showIfCan(this);
            // Handles a deep link that launched the activity; links that arrive while it is
            // already running come through onNewIntent.
            dispatchDeeplinkIfAny(getIntent());
        } catch (Exception e) {
            Log.e(TAG, "onCreate", e);
            // Fall back to the default ProtaSpace view, unless it is already there
            if (protaSpaceController == null) {
                setupProtaSpaceController();
            }
        }
    }

    /**
     * Waits four seconds before showing the dialog. Either button then runs the first-launch guide
     * check, so the guide does not open on top of the notice.
     */
    private void showBetaNoticeIfCan() {
        if (getPackageName().endsWith("beta")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PAlertDialogFragment.showDialog(WebContainerControllerActivity.this,
                            "Beta Version",
                            "Beta Version has the latest bugs fix and experimental features.\nBut it might be unstable, thus your feedback will help us improve the application's quality.\nAlso, please don't use beta version together with official version, they may conflict with each other!",
                            new PAlertDialogFragment.PAlertDialogListener() {
                                @Override
                                public void onPositiveClick(DialogFragment dialogFragment) {
                                    WebContainerControllerActivity.this.showGuidePageIfCan();
                                }

                                @Override
                                public void onNegativeClick(DialogFragment dialogFragment) {
                                    WebContainerControllerActivity.this.showGuidePageIfCan();
                                }
                            });
                }
            }, 4000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchDeeplinkIfAny(intent);
    }

    /**
     * Only intents that carry a data URI are forwarded; the full data string goes to the store as
     * a deep-link action, and intents without data are ignored.
     */
    private void dispatchDeeplinkIfAny(Intent intent) {
        if (intent != null && intent.getData() != null) {
            AppStore.getInstance().dispatch(AppAction.getAppActionForUrlReceivedDeeplink(intent.getDataString()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again the gyroscope listener that onPause removed, at UI rate.
        sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_UI);

        // Runs on every resume, including returns from the settings screens opened by the
        // permission and GPS dialogs.
        onAppResumed();
    }

    @Override
    protected void onPause() {
        // Unregisters this listener from every sensor, so no readings arrive while paused.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: a confirmation dialog finishes the activity only on yes, and
        // no just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_transparent)
                .setTitle(getString(R.string.confirm_quit))
                .setMessage(getString(R.string.confirm_quit_mes))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * First answers any pending settings-return check, then asks again for AP mode and node
     * status. Sub-activity listeners also call this when they resume, because this activity's own
     * onResume does not run while it is covered.
     */
    private void onAppResumed() {
        checkLocationSettingReturn();
        requestCheckApModeStatus();
    }

    private void requestCheckApModeStatus() {
        // Posts a native "checkApMode" API event on the default EventBus and asks the controller
        // singleton to update all status; results come back later as events, not as a return
        // value.
        NativeApiEvent event = new NativeApiEvent(Util.getUriForNativeEventApi("checkApMode", "WebContainerActivity"), null);
        EventBus.getDefault().post(event);

        ProtaController.getSharedInstance().updateAllStatus();
    }

    @Override
    protected void onStop() {
        // Saves cookies each time the activity leaves the screen.
        Cookie.getSharedInstance().saveAllCookies();
        super.onStop();
    }

    /**
     * Logs a sidebar-tilt analytics event, fades the opener from 0 to 0.6 alpha over 500 ms, then
     * hides it 4 s after the fade ends. The opener therefore stays up about 4.5 s unless it is
     * tapped first.
     */
    private void showOpener() {
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_SIDEBAR_TILT, null);

        isOpenerOpened = true;
        sidebarOpener.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(sidebarOpener, "alpha", 0f, .6f);
        anim.setDuration(500);
        anim.start();

        // The listener is attached just after start; that still works because the end callback
        // fires later on the main thread.
        anim.addListener(new PAnimation.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideOpener();
                    }
                }, 4000);
            }
        });
    }

    /**
     * Clears the flag at once, so motion can raise the opener again. The view becomes GONE only
     * when the 500 ms fade ends, and from then on it takes no taps.
     */
    private void hideOpener() {
        isOpenerOpened = false;

        ObjectAnimator anim = ObjectAnimator.ofFloat(sidebarOpener, "alpha", .6f, 0f);
        anim.setDuration(500);
        anim.start();

        anim.addListener(new PAnimation.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sidebarOpener.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Uses the default gyroscope. Registration happens here once and again in each onResume.
     */
    private void setupMotionSensorListener() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A significant-motion reading raises the opener without any threshold.
        if(event.sensor.getType() == Sensor.TYPE_SIGNIFICANT_MOTION) {
            if(!isOpenerOpened) {
                showOpener();
            }
        } else {
            double rotation;
            // For the gyroscope, values[1] is the angular speed about the y axis in radians per
            // second.
            rotation = event.values[1];

            // Raises the opener when the y speed changes by more than 15 between two readings, for
            // example from 0.5 to 16. A steady high speed does not trigger it, because only the
            // difference counts.
            if (Math.abs(rotation - lastYRotation) > 15) {
                if(!isOpenerOpened) {
                    showOpener();
                }
            }

            // Updated on every gyroscope reading, whether or not the opener was raised.
            lastYRotation = rotation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * An existing UUID is never overwritten.
     */
    private void generateRandomDeviceUUIDIfCan() {
        String uuid = Storage.loadCustomObject(Constants.DEVICE_UUID, String.class);
        if (uuid == null) {
            String uniqueID = UUID.randomUUID().toString();
            Storage.saveCustomObject(Constants.DEVICE_UUID, uniqueID);
        }
    }

    /**
     * On first launch only, opens the guide as an internal page with its close button hidden,
     * opens the drawer behind it, and marks the launch so it does not repeat.
     */
    private void showGuidePageIfCan() {
        getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        if (!Util.hasAppLaunchedOnce()) {
            openInternalPage(Constants.GUIDE_PAGE_URL, true);
            drawerLayout.openDrawer(GravityCompat.START);
            Util.setAppHasLaunchedOnce();
        }
    }

    private void setupSidebarLayout() {
        layout = (ViewGroup) findViewById(R.id.linearLayout_webController_container);
        sidebarOpener = (CardView) findViewById(R.id.cardView_webController_opener);
        // Tapping the opener opens the drawer and starts the fade-out at once, instead of waiting
        // for the 4 s timer.
        sidebarOpener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
                hideOpener();
            }
        });
    }

    private void setupSidebarListeners() {
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_webController);
        // Taken from the platform fragment manager; the listeners below use this reference without
        // looking it up again.
        sidebar = (SidebarFragment) getFragmentManager().findFragmentById(R.id.fragment_webController_sidebar);

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            // Opening the drawer logs an event and has the sidebar refresh node display names and
            // connection state.
            @Override
            public void onDrawerOpened(View drawerView) {
                if(sidebar != null) {
                    FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_SIDEBAR_OPEN, null);

                    sidebar.getLatestDisplayNameForProtaNode();
                    sidebar.handleProtaConnectionEvent();
                }

                super.onDrawerOpened(drawerView);
            }

            // Closing logs an event, then lets the sidebar react and refresh all of its items.
            @Override
            public void onDrawerClosed(View drawerView) {
                FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_SIDEBAR_CLOSE, null);

                super.onDrawerClosed(drawerView);
                sidebar.onSidebarClosed();
                sidebar.refreshAllSidebarItems();
            }

            // Every drawer state change passes the current controller's URL to the sidebar, so
            // currentDisplayingController must be non-null whenever the drawer moves.
            @Override
            public void onDrawerStateChanged(int newState) {
                SidebarFragment.SidebarStateContext context =
                        new SidebarFragment.SidebarStateContext(currentDisplayingController.getWebView().getUrl());
                sidebar.onSidebarStateChanged(newState, context);
                super.onDrawerStateChanged(newState);
            }
        });

        sidebar.setSidebarViewListener(new SidebarFragment.SidebarEventListener() {
            @Override
            public void onSidebarCloseButtonClicked() {
                drawerLayout.closeDrawers();
            }

            @Override
            public void onQuickGuideButtonClicked() {
                openInternalPage(Constants.GUIDE_PAGE_URL, false);
            }

            @Override
            public void onPlusButtonClicked() {
                showAddProtaActivity(false);
            }

            @Override
            public void onHomeButtonClicked() {
                displayProtaSpace();
            }

            // Opening an app from the sidebar goes through the store as an open-app URL action,
            // rather than building a controller here.
            @Override
            public void onOpenAppRequested(String nodeId, String appName) {
                String url = Util.getOpenAppUrlString(nodeId, appName);
                AppAction openAppAction = AppAction.getAppActionForUrlOpenApp(url);
                AppStore.getInstance().dispatch(openAppAction);
            }

            // Removing destroys the app's controller and shows ProtaSpace again.
            @Override
            public void onRemoveAppRequested(String nodeId, String appName) {
                removeProtaApp(nodeId, appName);
            }
        });
    }

    /**
     * Brings ProtaSpace in front of every app controller, then refreshes its web view with false.
     */
    private void displayProtaSpace() {
        setCurrentDisplayAndBringToFrontIfNeed(protaSpaceController);
        protaSpaceController.refreshWebView(false);
    }

    /**
     * Controllers are cached under a key built from the node id and app name. A cached controller
     * is reused as it is and keeps its page; the given urlStatus only applies when a new
     * controller has to be created.
     */
    public ProtaAppController createOrRetrieveAndDisplayProtaAppController(String nodeId, String appName, UrlStatus urlStatus) {
        String appKey = Util.getAppkeyFrom(nodeId, appName);

        ProtaAppController existingPAC = protaAppControllers.get(appKey);
        if(existingPAC == null) {
            existingPAC = handleCreationAndMaintainCacheLimitForNewProtaApp(nodeId, appName, urlStatus);
        }

        setCurrentDisplayAndBringToFrontIfNeed(existingPAC);
        return existingPAC;
    }

    /**
     * With an unknown key nothing is destroyed or removed. The display still switches to
     * ProtaSpace afterwards, even when the removed app was not the one on screen.
     */
    private void removeProtaApp(String nodeId, String appName) {
        String appKey = Util.getAppkeyFrom(nodeId, appName);
        ProtaAppController existingPAC = protaAppControllers.get(appKey);
        if (existingPAC != null) {
            existingPAC.destroyAndRemoveFromLayout();
        }
        protaAppControllers.remove(appKey);
        setCurrentDisplayAndBringToFrontIfNeed(protaSpaceController);
    }

    /**
     * Evicts exactly one cached controller, and only when the map already holds more than
     * MULTI_WEBVIEW_MAX_SIZE entries, so after the new one is added the map holds the limit plus
     * one. Entries are scanned oldest first in insertion order. The first non-homescreen entry is
     * evicted, while homescreen entries are skipped until the count of homescreens seen reaches
     * the limit. Example with a limit of 3 and entries H, H, A, B: H counts 1, H counts 2, then A
     * is removed.
     */
    private ProtaAppController handleCreationAndMaintainCacheLimitForNewProtaApp(String protaId, String appName, UrlStatus urlStatus) {
        int countHomeScreen = 0;
        if(protaAppControllers.size() > Constants.MULTI_WEBVIEW_MAX_SIZE) {
            Iterator<Map.Entry<String, ProtaAppController>> iterator = protaAppControllers.entrySet().iterator();
            boolean isRemove = false;
            // Stop iterating right after a removal
            while (iterator.hasNext() && !isRemove) {
                // The loop has to stop after a removal: removeProtaApp changes the map, and a
                // further next() would throw ConcurrentModificationException.
                Map.Entry<String, ProtaAppController> eldestEntry = iterator.next();
                ProtaAppController eldest = eldestEntry.getValue();
                if(eldest.getAppName().contentEquals(Constants.PROTA_APP_HOMESCREEN)) {
                    if(++countHomeScreen >= Constants.MULTI_WEBVIEW_MAX_SIZE) {
                        // Removing also switches the display to ProtaSpace; the caller then
                        // switches to the new controller.
                        removeProtaApp(eldest.getNodeId(), eldest.getAppName());
                        isRemove = true;
                    }
                    continue;
                }

                removeProtaApp(eldest.getNodeId(), eldest.getAppName());
                isRemove = true;
            }
        }

        // The new controller is added to both the map and the container; the caller is what makes
        // it visible.
        ProtaAppController pac = new ProtaAppController(this, protaId, appName, urlStatus);
        protaAppControllers.put(Util.getAppkeyFrom(protaId, appName), pac);
        webViewLayout.addView(pac);

        return pac;
    }

    /**
     * Hides ProtaSpace and every cached app controller, then shows only the target and raises it
     * to the top of the container's drawing order, so only one web controller is visible at a
     * time.
     */
    private void setCurrentDisplayAndBringToFrontIfNeed(WebViewController displayWebController) {
        protaSpaceController.hideView();

        for (WebViewController wc : protaAppControllers.values()) {
            wc.hideView();
        }

        displayWebController.showView();
        webViewLayout.bringChildToFront(displayWebController);

        setCurrentDisplayingController(displayWebController);
    }

    private void setCurrentDisplayingController(WebViewController webController) {
        currentDisplayingController = webController;
    }

    /**
     * The internal page receives the URL as the "request" extra and the close-button flag as
     * "hideCloseButton".
     */
    private void openInternalPage(String guidePageUrl, boolean hideCloseButton) {
        Intent intent = new Intent(this, InternalPageActivity.class);
        intent.putExtra("request", guidePageUrl);
        intent.putExtra("hideCloseButton", hideCloseButton);
        startActivity(intent);
    }

    /**
     * Does nothing if the add screen is already current and running. Passes an SSID taken from the
     * active network info as an extra, installs a static listener before launching so its
     * callbacks reach this instance, and launches either now or after 300 ms.
     */
    private void showAddProtaActivity(boolean hasDelay) {
        if(!isAddProtaActivityVisible()) {
            ConnectivityManager cm = (ConnectivityManager) ProtaApplication.getSharedInstance().getSystemService(CONNECTIVITY_SERVICE);
            Map<String, String> args = new HashMap<>();
            args.put("ssid", NetworkUtil.getSsid(cm.getActiveNetworkInfo()));

            AddProtaActivity.setEventListener(new AddProtaActivity.OnAddProtaActivityEventListener() {
                @Override
                public void onActivityResumed() {
                    // Each resume of the add screen repeats this activity's resume checks.
                    onAppResumed();
                }

                @Override
                public void onShowGuidePage() {
                    requestCheckApModeStatus();
                }

                @Override
                public void onApModeEmailConfigured(String email) {
                    if (email != null) {
                        // The configured email is written into ProtaSpace's web local cache under
                        // two separate keys.
                        protaSpaceController.sendWebLocalCache(Constants.AP_MODE_LOCAL_STORAGE_EMAIL_KEY, email);
                        protaSpaceController.sendWebLocalCache(Constants.AP_MODE_LOCAL_STORAGE_EMAIL_FROM_NATIVE_KEY, email);
                    }
                }

                @Override
                public void onSelectedClose() {
                    // Closing finishes the add screen after a 300 ms delay.
                    hideAddProtaActivity(true);
                }
            });

            if(hasDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showActivity(AddProtaActivity.class, args);
                    }
                }, 300);
            } else {
                showActivity(AddProtaActivity.class, args);
            }
        }
    }

    /**
     * Same launch pattern as the add screen, with the node id as an extra besides the SSID; it is
     * public so code outside this class can open AP mode.
     */
    public void showApModeActivity(String protaId, boolean hasDelay) {
        if(!isApModeActivityVisible()) {
            ConnectivityManager cm =
                    (ConnectivityManager) ProtaApplication.getSharedInstance().getSystemService(CONNECTIVITY_SERVICE);
            Map<String, String> args = new HashMap<>();
            args.put("ssid", NetworkUtil.getSsid(cm.getActiveNetworkInfo()));
            args.put("protaId", protaId);

            ApModeActivity.setEventListener(new ApModeActivity.OnApModeActivityEventListener() {
                @Override
                public void onActivityResumed() {
                    onAppResumed();
                }

                @Override
                public void onShowGuidePage() {
                    requestCheckApModeStatus();
                }

                // Runs the success sequence: the redirect loads now, and the container comes back
                // about four seconds later if the AP mode screen is still current.
                @Override
                public void onApModeSuccess(String protaId, String redirectUrl) {
                    // Opens the window in which handleWebViewPageFinishedEvent may also trigger
                    // the move; the timer task below clears it.
                    isApModeSuccess = true;

                    // Posted to the main looper because WebView calls must run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            protaSpaceController.loadUrl(redirectUrl);
                        }
                    });

                    // Timeline: at 2 s the Timer thread checks that the AP mode screen is still
                    // current, tells it to prepare, and posts the container switch for 2 s later,
                    // about 4 s after success. The flag is cleared at 2 s whether or not the
                    // screen was current.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling from inside its only task ends the Timer's background
                            // thread once this run returns.
                            timer.cancel();

                            if(isApModeActivityVisible()) {
                                ApModeActivity.getSharedInstance().onBeforeMoveToFtl();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showContainerViewAndRestartEndpoint(true, false);
                                    }
                                }, 2000);
                            }

                            isApModeSuccess = false;
                        }
                    };
                    timer.schedule(task, 2000);
                }

                // Closing hides the AP screen after 300 ms. It also resumes the endpoint at once
                // and posts a refresh together with an undelayed hide of all setup screens.
                @Override
                public void onSelectedClose() {
                    hideApModeActivity(true);
                    showContainerViewAndRestartEndpoint(true, true);
                }
            });

            if(hasDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showActivity(ApModeActivity.class, args);
                    }
                }, 300);
            } else {
                showActivity(ApModeActivity.class, args);
            }

        }
    }

    /**
     * Same launch pattern with only the SSID extra; its listener only forwards resumes.
     */
    private void showNotConfigActivity(boolean hasDelay) {
        if(!isNotConfigActivityVisible()) {
            ConnectivityManager cm =
                    (ConnectivityManager) ProtaApplication.getSharedInstance().getSystemService(CONNECTIVITY_SERVICE);
            Map<String, String> args = new HashMap<>();
            args.put("ssid", NetworkUtil.getSsid(cm.getActiveNetworkInfo()));

            NotConfigActivity.setEventListener(new NotConfigActivity.OnNotConfigActivityEventListener() {
                @Override
                public void onActivityResumed() {
                    onAppResumed();
                }
            });

            if(hasDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showActivity(NotConfigActivity.class, args);
                    }
                }, 300);
            } else {
                showActivity(NotConfigActivity.class, args);
            }
        }
    }

    /**
     * Visibility is checked when this is called. With a delay, the finish intent is sent 300 ms
     * later without checking again.
     */
    private void hideAddProtaActivity(boolean hasDelay) {
        if(isAddProtaActivityVisible()) {
            if(hasDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideActivity(AddProtaActivity.class);
                    }
                }, 300);
            } else {
                hideActivity(AddProtaActivity.class);
            }
        }
    }

    private void hideApModeActivity(boolean hasDelay) {
        if(isApModeActivityVisible()) {
            if(hasDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideActivity(ApModeActivity.class);
                    }
                }, 300);
            } else {
                hideActivity(ApModeActivity.class);
            }
        }
    }

    private void hideNotConfigActivity(boolean hasDelay) {
        if(isNotConfigActivityVisible()) {
            if(hasDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideActivity(NotConfigActivity.class);
                    }
                }, 300);
            } else {
                hideActivity(NotConfigActivity.class);
            }
        }
    }

    /**
     * With a delay, the three hides run together after 300 ms, and each checks visibility at that
     * time; without one, they run now. Only the current sub-activity passes its check and the
     * first hide clears the record, so at most one finish intent goes out per call.
     */
    private void hideActivitesRelatedToApMode(boolean hasDelay) {
        if(hasDelay) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAddProtaActivity(false);
                    hideApModeActivity(false);
                    hideNotConfigActivity(false);
                }
            }, 300);
        } else {
            hideAddProtaActivity(hasDelay);
            hideApModeActivity(hasDelay);
            hideNotConfigActivity(hasDelay);
        }
    }

    /**
     * Only one sub-activity is tracked: launching a different class first sends the previous one a
     * finish intent. Launching the class that is already current does nothing, so its extras are
     * not refreshed. REORDER_TO_FRONT with SINGLE_TOP reuses an existing instance instead of
     * stacking a new one. Each map entry becomes a string extra; null args adds none.
     */
    public void showActivity(Class<?> cls, Map<String, String> args) {
        if(currentSubActivity != cls){
            if(currentSubActivity != null) {
                hideActivity(currentSubActivity);
            }
            currentSubActivity = cls;
            Intent intent = new Intent(this, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if(args != null) {
                for (String key : args.keySet()) {
                    intent.putExtra(key, args.get(key));
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Closing is requested with an intent carrying a "finish" extra, sent with the same flags so
     * it reaches the existing instance. The record is cleared only if it named this class.
     */
    private void hideActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("finish", true);
        startActivity(intent);

        if(currentSubActivity == cls) {
            currentSubActivity = null;
        }
    }

    /**
     * All three must hold: a shared instance exists, its class is the one recorded by
     * showActivity, and it reports running. A screen opened by any other route does not count as
     * visible.
     */
    private boolean isNotConfigActivityVisible() {
        return NotConfigActivity.getSharedInstance() != null &&
                currentSubActivity == NotConfigActivity.class &&
                NotConfigActivity.getSharedInstance().isRunning();
    }

    private boolean isAddProtaActivityVisible() {
        return AddProtaActivity.getSharedInstance() != null &&
                currentSubActivity == AddProtaActivity.class &&
                AddProtaActivity.getSharedInstance().isRunning();
    }

    private boolean isApModeActivityVisible() {
        return ApModeActivity.getSharedInstance() != null &&
                currentSubActivity == ApModeActivity.class &&
                ApModeActivity.getSharedInstance().isRunning();
    }

    private boolean isApModeNetworkListVisible() {
        return ApModeActivity.getSharedInstance() != null &&
                currentSubActivity == ApModeNetworkListFragment.class &&
                ApModeActivity.getSharedInstance().isRunning();
    }

    /**
     * Adds the ProtaSpace controller to the container, makes it current, loads its default URL and
     * registers the device with the ProtaSpace endpoint; this must happen before any display
     * switch.
     */
    private void setupProtaSpaceController() {
        webViewLayout = (ViewGroup) findViewById(R.id.linearLayout_webController_container);
        protaSpaceController = new ProtaSpaceController(this);
        webViewLayout.addView(protaSpaceController);
        setCurrentDisplayAndBringToFrontIfNeed(protaSpaceController);

        currentDisplayingController.loadUrl(currentDisplayingController.getDefaultUrl());
        PSEndpoint.getSharedInstance().registerDevice();
    }


    /**
     * The type checks are independent ifs, apart from the final error/page-finished pair.
     * Connection events are handled here first and then passed on to the sidebar.
     */
    @Override
    public void handleEvent(Event event) {
        if (event instanceof UrlRequestEvent) {
            handleUrlRequestEvent((UrlRequestEvent) event);
        }

        if (event instanceof OpenAppRequestEvent) {
            handleOpenAppEvent((OpenAppRequestEvent) event);
        }

        if (event instanceof PermissionRequestEvent) {
            handlePermissionEvent((PermissionRequestEvent) event);
        }

        if (event instanceof ProtaConnectionEvent) {
            handleProtaConnectEvent((ProtaConnectionEvent) event);
            sidebar.handleEvent(event);
        }

        if (event instanceof WebViewReceivedErrorEvent) {
            handleWebViewReceivedErrorEvent((WebViewReceivedErrorEvent) event);
        }
        else if (event instanceof PageFinishedEvent){
            handleWebViewPageFinishedEvent((PageFinishedEvent) event);
        }
    }

    /**
     * The final URL is always loaded into whatever controller is current. An open-app URL is also
     * sent to the store, using its source URL rather than the final one.
     */
    private void handleUrlRequestEvent(UrlRequestEvent urlRequestEvent) {
        String requestUrl = (String) urlRequestEvent.getRequestPayload();
        UrlStatus urlStatus = UrlStatusBuilder.build(requestUrl, Constants.URL_SOURCE_REQUEST_EVENT);

        currentDisplayingController.loadUrl(urlStatus.finalUrlString);

        // Feed open-app urls into the store
        if(urlStatus.mode == UrlStatus.UrlMode.OpenApp) {
            AppStore.getInstance().dispatch(AppAction.getAppActionForUrlOpenApp(urlStatus.sourceUrlString));
        }
    }

    /**
     * Builds the URL status with the open-app source tag and shows that app's controller, creating
     * it if needed; a controller already in the cache ignores the status.
     */
    private void handleOpenAppEvent(OpenAppRequestEvent event) {
        String requestUrl = (String) event.getRequestPayload();
        UrlStatus urlStatus = UrlStatusBuilder.build(requestUrl, Constants.URL_SOURCE_OPENAPP);
        createOrRetrieveAndDisplayProtaAppController(event.getNodeId(), event.getAppName(), urlStatus);
    }

    /**
     * The event is stored before anything else, so results produced later can still be returned
     * through it. The no-dialog location type takes the same path as the plain one here, and any
     * type other than the two location kinds and GPS gets no reply.
     */
    private void handlePermissionEvent(PermissionRequestEvent event) {
        permissionEvent = event;
        PermissionRequestEvent.PermissionType permissionType =
                (PermissionRequestEvent.PermissionType)permissionEvent.getRequestPayload();

        if (permissionType == PermissionRequestEvent.PermissionType.LocationAccess ||
                permissionType == PermissionRequestEvent.PermissionType.LocationAccessNoDialog) {
            requestLocationAccess();
        }
        else if (permissionType == PermissionRequestEvent.PermissionType.Gps) {
            tryToEnableGps();
        }
    }

    /**
     * The payload must be a non-null Boolean: true leads to AP-mode handling for the event's node
     * id, false to normal mode.
     */
    private void handleProtaConnectEvent(ProtaConnectionEvent event) {
        boolean isConnected = (boolean)event.getRequestPayload();
        if(isConnected){
            handleApMode(event.getProtaId());
        } else {
            handleNormalMode();
        }
    }

    /**
     * Checks in order: an AP mode screen that is current gets the new node id; a current add
     * screen may start the endpoint checks and always gets the context; with no setup screen
     * current, a configured listener reopens AP mode, and otherwise the not-configured screen
     * opens.
     */
    public void handleApMode(String protaId) {
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_IN_AP_MODE, null);

        if(isApModeActivityVisible()) {
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("protaId", protaId);
            context.put("isNormalMode", false);
            ApModeActivity.getSharedInstance().updateContext(context);
        } else if(isAddProtaActivityVisible()) {
            // Queries the AP endpoint only when the add screen says it is ready, resuming the
            // endpoint first if it is closed. Both async replies are posted to the main looper
            // before they change activities.
            if(AddProtaActivity.getSharedInstance().isReadyForApMode()) {
                if(ApModeEndpoint.getSharedInstance().isClosed()) {
                    ApModeEndpoint.getSharedInstance().resume();
                }
                ApModeEndpoint.getSharedInstance().isConfiguredNode(new PSEndpoint.EndpointResult() {
                    @Override
                    public void onResult(Object data, Error error) {
                        // A null reply counts as not configured.
                        boolean isConfigured = data != null && (boolean)data;
                        if (isConfigured) {
                            ApModeEndpoint.getSharedInstance().pingToPspace(new PSEndpoint.EndpointResult() {
                                @Override
                                public void onResult(Object data, Error error) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The ping reply is compared with the string "true". A
                                            // match hides the setup screens after 300 ms and loads
                                            // the local ProtaSpace URL; any other reply stops the
                                            // ProtaSpace endpoint and replaces the setup screens
                                            // with AP mode after 300 ms.
                                            if (data != null && data.equals("true")) {
                                                hideActivitesRelatedToApMode(true);
                                                protaSpaceController.loadUrl(Constants.PROTA_LOCAL_URL);
                                            } else {
                                                PSEndpoint.getSharedInstance().stop();
                                                hideActivitesRelatedToApMode(false);
                                                showApModeActivity(protaId, true);
                                            }
                                        }
                                    });
                                }
                            });

                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    PSEndpoint.getSharedInstance().stop();
                                    hideActivitesRelatedToApMode(false);
                                    showApModeActivity(protaId, true);
                                }
                            });
                        }
                    }
                });
            }

            // The add screen's context is updated right away, before either async reply arrives
            // and even when it was not ready.
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("protaId", protaId);
            context.put("isNormalMode", false);
            AddProtaActivity.getSharedInstance().updateContext(context);
        } else if(ApModeListener.sharedInstance().isConfigured) {
            showApModeActivity(ApModeListener.sharedInstance().lastProtaId, false);
        } else {
            showNotConfigActivity(true);
        }
    }

    /**
     * Tells a current setup screen about normal mode. A current not-configured screen is closed
     * with a refresh; with no setup screen current, only the endpoint is resumed.
     */
    private void handleNormalMode() {
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_IN_NORMAL_MODE, null);

        if(isApModeActivityVisible()) {
            // Once configuring has started, a normal-mode event leaves the AP mode screen as it
            // is.
            if (ApModeActivity.getSharedInstance().isBeforeConfigure()) {
                Map<String, Object> context = new HashMap<String, Object>();
                context.put("protaId", null);
                context.put("isNormalMode", true);
                ApModeActivity.getSharedInstance().updateContext(context);
            }
        } else if (isAddProtaActivityVisible()){
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("protaId", null);
            context.put("isNormalMode", true);
            AddProtaActivity.getSharedInstance().updateContext(context);
        } else if (isNotConfigActivityVisible()){
            showContainerViewAndRestartEndpoint(true, true);
        } else {
            // With no setup screen current, the undelayed hide inside finds nothing to close, so
            // in effect this only resumes the endpoint.
            showContainerViewAndRestartEndpoint(false, false);
        }
    }

    /**
     * Resumes the endpoint only when an instance already exists. On the main looper, a refresh
     * posts a connection event with a null payload and reloads ProtaSpace with true; all setup
     * screens are then hidden without delay.
     */
    private void showContainerViewAndRestartEndpoint(boolean clearCache, boolean needRefresh) {
        if(PSEndpoint.hasSharedInstance()) {
            PSEndpoint.getSharedInstance().resume();
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(needRefresh) {
                    ProtaConnectionEvent event = new ProtaConnectionEvent(null);
                    EventBus.getDefault().post(event);
                    protaSpaceController.refreshWebView(true);
                }
                hideActivitesRelatedToApMode(false);
            }
        });
    }

    private void handleWebViewReceivedErrorEvent(WebViewReceivedErrorEvent event) {
        WebViewReceivedErrorEvent.WebViewErrorRequestPayload payload =
                (WebViewReceivedErrorEvent.WebViewErrorRequestPayload) event.getRequestPayload();
        // Only the description string of the payload decides how the error is shown.
        handleErrorFromWebView(payload.errorDescription);
    }

    /**
     * Moves to the container only when the loaded url contains the FTL url, the two-second success
     * window is open, and the AP mode screen is current; the switch then follows after 2 s.
     */
    private void handleWebViewPageFinishedEvent(PageFinishedEvent event) {
        String url = event.getUrl();

        if(url != null && url.contains(Constants.FTL_URL) && isApModeSuccess) {
            if(isApModeActivityVisible()) {
                ApModeActivity.getSharedInstance().onBeforeMoveToFtl();
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        showContainerViewAndRestartEndpoint(true, false);
                    }
                };
                timer.schedule(task, 2000);
            }
        }
    }

    /**
     * Called on every resume. It answers only if a settings screen was opened, then resets the
     * type, so each trip to settings is answered once at most.
     */
    private void checkLocationSettingReturn() {
        if(waitingPermissionSettingType.contentEquals(Constants.SETTING_RETURN_LOCATION_PERMISSION)) {
            checkIfLocationAccessPermissionSettingIsReturn();
        } else if(waitingPermissionSettingType.contentEquals(Constants.SETTING_RETURN_LOCATION_SERVICE)) {
            checkIfGpsSettingIsReturn();
        }
        waitingPermissionSettingType = Constants.SETTING_RETURN_UNKNOWN;
    }

    // Native Permission Dialog Start
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the grant results to the granted, denied or never-ask method below.
        WebContainerControllerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void requestLocationAccess() {
        // If the permission is already held, the granted method runs at once; otherwise the
        // dispatcher may show the rationale dialog before the system prompt.
        WebContainerControllerActivityPermissionsDispatcher.getLocationAccessPermissionWithCheck(this);
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void getLocationAccessPermission() {
        // The result string goes unchanged to the requester through the stored event's callback.
        sendPermissionRequestResult("GRANTED");
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocationAccessPermission(final PermissionRequest request){
        showConfirmPermissionDialog(request);
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForLocationAccessPermission() {
        sendPermissionRequestResult("DENIED_LOCATION_PERMISSION");
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void showNeverAskForLocationAccessPermission() {
        // After "never ask again" only the app's settings page can grant the permission. TURN ON
        // records the settings type and opens that page, and the next onResume checks and reports;
        // CANCEL reports the permission as disabled. The dialog cannot be cancelled, so one of the
        // two buttons always answers.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.native_location_permission_neverask_dialog_title))
                .setMessage(getResources().getString(R.string.native_location_permission_neverask_dialog_message))
                .setPositiveButton("TURN ON", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Must be set before startActivity, so it is in place when onResume runs
                        // on return.
                        waitingPermissionSettingType = Constants.SETTING_RETURN_LOCATION_PERMISSION;
                        startActivity(intent);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendPermissionRequestResult("DISABLED_LOCATION_PERMISSION");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Needs handlePermissionEvent to have run first, since permissionEvent is null until then.
     */
    private void sendPermissionRequestResult(String result) {
        permissionEvent.performCallback(result);
    }

    /**
     * ALLOW goes on to the system prompt. DENY cancels the request, and the dispatcher then calls
     * the denied method, which reports DENIED_LOCATION_PERMISSION. With a null request, ALLOW
     * starts the checked request again instead.
     */
    private void showConfirmPermissionDialog(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.native_permission_dialog_title))
                .setMessage(getResources().getString(R.string.native_permission_dialog_message))
                .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int i) {
                        if(request != null) {
                            request.proceed();
                        } else {
                            WebContainerControllerActivityPermissionsDispatcher.getLocationAccessPermissionWithCheck(WebContainerControllerActivity.this);
                        }
                    }
                })
                .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int i) {
                        if(request != null) {
                            request.cancel();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void checkIfLocationAccessPermissionSettingIsReturn() {
        // Read directly from the system, because the user may have changed it in the settings
        // page.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            sendPermissionRequestResult("GRANTED");
        } else {
            sendPermissionRequestResult("DISABLED_LOCATION_PERMISSION");
        }
    }
    // Permission Dialog End

    // GPS Service Dialog Start
    private void tryToEnableGps() {
        // If location is already on, the reply is sent at once; otherwise the dialog's outcome
        // sends it later.
        if(isGpsEnabled()) {
            sendPermissionRequestResult("GRANTED");
        } else {
            openGpsSetting();
        }
    }

    /**
     * Treats location as on if either the GPS or the network provider is enabled; for example, GPS
     * off with network location on returns true.
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gps_enabled && !network_enabled) {
            Log.i(TAG, "DISABLED_GPS");
            return false;
        }
        return true;
    }

    /**
     * TURN ON opens the location source settings and records the waiting type, so onResume reports
     * the result on return. CANCEL dismisses the dialog and reports DISABLED_GPS at once.
     */
    void openGpsSetting(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.native_gps_dialog_title));
        builder.setMessage(getResources().getString(R.string.native_gps_dialog_message));

        builder.setCancelable(false);

        builder.setPositiveButton("TURN ON", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                waitingPermissionSettingType = Constants.SETTING_RETURN_LOCATION_SERVICE;
                startActivity(intent);
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
                sendPermissionRequestResult("DISABLED_GPS");
            }
        });

        builder.setCancelable(false);

        builder.create().show();
    }

    void checkIfGpsSettingIsReturn() {
        // Reports from the same provider test as tryToEnableGps, now that the user is back from
        // settings.
        if(isGpsEnabled()) {
            sendPermissionRequestResult("GRANTED");
        } else {
            sendPermissionRequestResult("DISABLED_GPS");
        }
    }
    // GPS Service Dialog End

    private void setupErrorPage() {
        // Cached once in onCreate; handleErrorFromWebView and toggleErrorPageVisibility need it
        // set.
        errorPage = (ErrorPage) findViewById(R.id.view_webController_errorPage);
    }

    /**
     * If ProtaSpace has loaded once before, any error reloads the current controller's default URL
     * and hides the error page, whatever the description says. Otherwise the WebView network error
     * string chooses the page.
     */
    void handleErrorFromWebView(String errorDescription){
        if(Util.hasLoadedProtaSpaceOnce()) {
            currentDisplayingController.loadUrl(currentDisplayingController.getDefaultUrl());
            toggleErrorPageVisibility(false, currentDisplayingController);
            return;
        }

        switch(errorDescription){
            case "net::ERR_INTERNET_DISCONNECTED":
                // With no connection, the page's recheck button reloads the default URL and hides
                // the page again.
                errorPage.makeNoInternetPage(new ErrorPage.ErrorPageListener() {
                    @Override
                    public void onRecheckClicked() {
                        currentDisplayingController.loadUrl(currentDisplayingController.getDefaultUrl());
                        toggleErrorPageVisibility(false, currentDisplayingController);
                    }
                });
                toggleErrorPageVisibility(true, currentDisplayingController);
                break;

            case "net::ERR_CONNECTION_REFUSED":
                errorPage.makeHostUnreachablePage();
                toggleErrorPageVisibility(true, currentDisplayingController);
                break;

            // An unresolved host name gets a silent reload, with no error page.
            case "net::ERR_NAME_NOT_RESOLVED":
                currentDisplayingController.loadUrl(currentDisplayingController.getDefaultUrl());
                toggleErrorPageVisibility(false, currentDisplayingController);
                break;

            // Any other description shows the host-unreachable page.
            default:
                errorPage.makeHostUnreachablePage();
                toggleErrorPageVisibility(true, currentDisplayingController);
                break;
        }
    }

    /**
     * Only the show path logs analytics. The OOPS event names ProtaSpace's host and address by
     * default, or the app name and node id when the target is an app controller. Then only the
     * error page's own visibility changes.
     */
    void toggleErrorPageVisibility(boolean shouldShow, WebViewController toBeDisplayWC) {
        if(shouldShow) {
            String name = ProtaHost.getHost();
            String nodeId = ProtaHost.getProtaSpaceHttpAddress();

            if(toBeDisplayWC instanceof ProtaAppController) {
                name = ((ProtaAppController) toBeDisplayWC).getAppName();
                nodeId = ((ProtaAppController) toBeDisplayWC).getNodeId();
            }

            FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_OOPS,
                    Constants.FIREBASE_EVENT_PARAM_APPNAME, name,
                    Constants.FIREBASE_EVENT_PARAM_NODEID, nodeId);

            for (WebViewController controller : protaAppControllers.values()) {
            }
            errorPage.setVisibility(View.VISIBLE);
        }
        else {
            for (WebViewController controller : protaAppControllers.values()) {
            }
            errorPage.setVisibility(View.GONE);
        }
    }
}
