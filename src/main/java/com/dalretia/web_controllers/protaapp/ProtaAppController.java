/*
 * Shows one web app, identified by a node id and an app name, inside a web view, but first runs a
 * cache-download phase with its own loading, progress, error and slow-network screens.
 * downloadManifestCacheIfPossible queues the download with LocalCacheDownloader, and progress
 * reports flow through progressCallback into onReceivedProgressInfo. That method moves
 * optimizeState among Waiting, Downloading, Error and Finish and swaps which group of views is
 * visible. Three Handlers drive timers: a 4-second slow-network and stall check, a 35-second
 * activation timeout and a 500 ms turtle animation, all of which onStopAllDownloadActivities
 * cancels. On finish the caller's callback runs, and loadProtaAppUrl then loads or reloads the
 * page, while an AppStore subscription keeps appState current.
 */
package com.dalretia.web_controllers.protaapp;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.dalretia.ProtaApplication;
import com.dalretia.local_server.LocalCacheDb;
import com.dalretia.local_server.LocalCacheDownloader;
import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.state_management.AppAction;
import com.dalretia.state_management.AppState;
import com.dalretia.state_management.AppStore;
import com.dalretia.state_management.prota.ProtaState;
import com.dalretia.utility.AsyncGentleman;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.utility.dialog.PAlertDialogFragment;
import com.dalretia.web_controllers.PWebView;
import com.dalretia.web_controllers.ProtaHost;
import com.dalretia.web_controllers.WebViewController;
import com.dalretia.web_controllers.custom_view.PProgressCircleBar;
import com.dalretia.web_controllers.custom_view.PSwipeRefreshLayout;
import com.dalretia.web_controllers.urlstatus.UrlStatus;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Web view controller for a single app that adds the cache-optimizing phase before the app's page
 * is shown.
 */
public class ProtaAppController extends WebViewController {
    private boolean isFirstTimeGetManifest = true;
    /**
     * When true, loadProtaAppUrl reloads the page even if the web view already shows this app;
     * swipe-refresh and every progress report set it, and a reset or a finish clears it.
     */
    private boolean isForceReloadWebView = false;
    /**
     * Set when the user skips the download, so the finish analytics event is not logged;
     * confirming a hard reset clears it again.
     */
    private boolean isSkipEnable = false;
    /**
     * Passed to every Util.setScaledImage call in this class for the icons on the optimizing
     * screens.
     */
    private int reduceImageSizeFactor = 2;

    /**
     * File counts from the latest progress report; the previous and current pair lets the stall
     * check see when the count last changed.
     */
    private int totalDownloadCount = 0;
    private int previousDownloadCount = 0;
    private int currentDownloadCount = 0;

    /**
     * Whole-number download percentages, used with the slowNetwork dates to decide when to show
     * the slow-network group.
     */
    private int slowNetworkCurrentProgress = 0;
    private int slowNetworkPreviousProgress = 0;

    /**
     * Index of the turtle frame on screen; it cycles through 0, 1 and 2.
     */
    private int turtleImageIndex = 0;

    private String nodeId;
    private String appName;
    private String lastError;

    private String TAG = ProtaApplication.class.getSimpleName();

    ObjectAnimator imageAppNameRotateAnimation;
    /**
     * currentProgressDate and previousProgressDate time the file-count changes used for the
     * 35-second stall error, and the slowNetwork dates time the percent changes used for the
     * 4-second slow-network display.
     */
    private Date currentProgressDate = new Date();
    private Date previousProgressDate = new Date();
    private Date slowNetworkCurrentProgressDate = new Date();
    private Date slowNetworkPreviousProgressDate = new Date();
    private List<Drawable> turtleImages = new ArrayList<Drawable>();

    /**
     * Each screen is drawn by hiding viewGroupAll and then showing one of the other groups, so a
     * view that belongs to several groups is visible whenever any of them is shown.
     */
    private List<View> viewGroupAll = new ArrayList<>();
    private List<View> viewGroupLoadingResources = new ArrayList<>();
    private List<View> viewGroupNoAppIcon = new ArrayList<>();
    private List<View> viewGroupDownloading = new ArrayList<>();
    private List<View> viewGroupError = new ArrayList<>();
    private List<View> viewGroupSlowNetwork = new ArrayList<>();

    // timers for slow-network checks, activation timeout and the turtle animation
    private volatile Handler handlerSlowNetworkAndTimeout = new Handler();
    private volatile Handler handlerActivateTimeout = new Handler();
    private volatile Handler handlerTurtleAnimation = new Handler();

    private volatile Runnable runnableCheckSlowNetworkAndTimeout;
    private volatile Runnable runnableDidActivate;
    private volatile Runnable runnableTurtleAnimation;

    /**
     * Runs the download of the app's cached resources; clearDownload is called on every stop,
     * reset, error and finish.
     */
    private LocalCacheDownloader cacheDownloader = new LocalCacheDownloader();
    /**
     * Rebuilt by onResetState before each queueing, and replaced with an empty callback by
     * onStopAllDownloadActivities.
     */
    private LocalCacheDownloader.ProgressCallback progressCallback;
    /**
     * Callback stored by the latest downloadManifestCacheIfPossible call;
     * onCompleteCacheOptimization calls it, so it must be set before any completion path runs.
     */
    private AsyncGentleman.CodeBlockCallback onCompleteCallback;

    /**
     * Node id and app name attached to most analytics events from this controller; error events
     * build their own map instead.
     */
    private Map<String, String> eventParams;

    /**
     * Download lifecycle: Idle becomes Waiting on the first request, Waiting becomes Downloading
     * on the first progress report, and either ends in Finish or Error.
     */
    public enum OptimizeState {
        Idle,
        Waiting,
        Downloading,
        Error,
        Finish
    }

    private OptimizeState optimizeState = OptimizeState.Idle;
    private UrlStatus urlStatus;

    /**
     * Snapshot taken when the controller is created; the listener registered in
     * subscribeAndListenForAppState replaces it on every state change.
     */
    private AppState appState = AppStore.getInstance().getLatestAppState();

    /**
     * The fields are set before initSubViews because updateUIResetUI reads appName for the
     * background color, title and icon; urlStatus may be null, in which case the address is built
     * from nodeId and appName.
     */
    public ProtaAppController(Activity activity, String nodeId, String appName, @Nullable UrlStatus urlStatus) {
        super(activity);

        this.urlStatus = urlStatus;
        this.nodeId = nodeId;
        this.appName = appName;

        eventParams = new HashMap<>();
        eventParams.put(Constants.FIREBASE_EVENT_PARAM_NODEID, nodeId);
        eventParams.put(Constants.FIREBASE_EVENT_PARAM_APPNAME, appName);

        initSubViews();
        subscribeAndListenForAppState();
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public String getDefaultUrl() {
        // With urlStatus present, its final URL is decoded before use; otherwise, for example,
        // nodeId "n1" and appName "app" give the space host followed by "/n1/app/".
        return urlStatus != null ? URLDecoder.decode(urlStatus.finalUrlString) : getProtaAppCasPatternUrl();
    }

    private String getProtaAppCasPatternUrl() {
        return ProtaHost.getProtaSpaceHttpAddress() + "/" + nodeId + "/" + appName + "/";
    }

    /**
     * Dispatches a state update, then reads this node's casHost from appState; it falls back to
     * "prota.space" when the node has no state or no casHost.
     */
    public String getProtaHostAndUpdateLatestProtaHost() {
        String casHost = "prota.space";

        AppStore.getInstance().dispatch(AppAction.getAppActionForUpdateAllProtaState());

        ProtaState protaState = appState.getProtaStates().get(nodeId);
        if (protaState != null) {
            if (protaState.protaStatus.casHost != null) {
                casHost = protaState.protaStatus.casHost;
            }
        }

        return casHost;
    }

    /**
     * Same "nodeId/appName" form used as the AppStore subscription key and as the cache key
     * cleared on a hard reload.
     */
    public String getAppKey() {
        return nodeId + "/" + appName;
    }

    @Override
    protected void initWebView() {
        // The web view fills its holder in both directions.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView = new ProtaAppWebView(getContext());
        webViewHolder.addView(webView, params);
    }

    @Override
    protected void initSubViews() {
        // The refresh layout and the view groups must exist before updateUIResetUI hides and shows
        // the groups.
        initRefreshLayout();
        initViewsGroupMembers();
        initOthers();
        updateUIResetUI();
    }

    /**
     * Builds fresh timer Handlers and the real timer runnables; it must run after onResetState,
     * because that reset installs empty runnables through onStopAllDownloadActivities.
     */
    private void initHandlersAndRunables() {
        handlerSlowNetworkAndTimeout = new Handler();
        handlerActivateTimeout = new Handler();

        runnableCheckSlowNetworkAndTimeout = new Runnable() {
            @Override
            public void run() {
                onTimerCheckingSlowNetwork();
            }
        };

        runnableDidActivate = new Runnable() {
            @Override
            public void run() {
                onTimerCheckIfDownloadIsActivated();
            }
        };
    }

    @Override
    protected void initRefreshLayout() {
        pSwipeRefreshLayout = (PSwipeRefreshLayout) findViewById(R.id.swipe_webController);
        pSwipeRefreshLayout.setWebView(webView);
        pSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh forces the next loadProtaAppUrl to reload the page.
                isForceReloadWebView = true;
                FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_APP_REFRESH,
                        Constants.FIREBASE_EVENT_PARAM_APPNAME, appName, Constants.FIREBASE_EVENT_PARAM_NODEID, nodeId);

                // A hard-reset gesture asks for confirmation first; only the positive button
                // clears the cache and restarts the download, and the negative button does
                // nothing.
                if (pSwipeRefreshLayout.isHardReset()) {
                    String titleHardReset = getResources().getString(R.string.clear_cache);
                    String messageHardReset = getResources().getString(R.string.clear_cache_message);
                    PAlertDialogFragment.showDialog((Activity) getContext(), titleHardReset, messageHardReset, new PAlertDialogFragment.PAlertDialogListener() {
                        @Override
                        public void onPositiveClick(DialogFragment dialog) {
                            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_OPTIMIZE_CLEAR_CACHE, eventParams);
                            // Clears the skip flag so that the restarted download can log its
                            // finish event again.
                            isSkipEnable = false;
                            refreshWebView(true);
                        }

                        @Override
                        public void onNegativeClick(DialogFragment dialog) {

                        }
                    });

                } else {
                    refreshWebView(false);
                }

                // Hides the refresh spinner after 2 seconds, whatever the refresh did.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }

    /**
     * The loading, downloading and error groups all include buttonSkip, so skipping is offered on
     * each of those screens.
     */
    private void initViewsGroupMembers() {

        //set all views group
        viewGroupAll.add(webView);
        viewGroupAll.add(textViewOptimizing);
        viewGroupAll.add(textViewAppName);
        viewGroupAll.add(textViewExp);
        viewGroupAll.add(textViewProgress);
        viewGroupAll.add(textViewIssue);
        viewGroupAll.add(textViewSlowNetwork);
        viewGroupAll.add(imageViewAppName);
        viewGroupAll.add(imageViewAppNameRotateCircle);
        viewGroupAll.add(imageViewAppNameProgress);
        viewGroupAll.add(imageViewTurtle);
        viewGroupAll.add(buttonIssue);
        viewGroupAll.add(progressBarForeverCircle);
        viewGroupAll.add(progressBarDownloadCache);
        viewGroupAll.add(buttonSkip);

        //set loading resources view group
        viewGroupLoadingResources.add(textViewAppName);
        viewGroupLoadingResources.add(imageViewAppName);
        viewGroupLoadingResources.add(textViewIssue);
        viewGroupLoadingResources.add(progressBarForeverCircle);
        viewGroupLoadingResources.add(buttonSkip);

        //set downloading view group
        viewGroupDownloading.add(textViewOptimizing);
        viewGroupDownloading.add(textViewAppName);
        viewGroupDownloading.add(progressBarDownloadCache);
        viewGroupDownloading.add(textViewProgress);
        viewGroupDownloading.add(imageViewAppNameProgress);
        viewGroupDownloading.add(textViewExp);
        viewGroupDownloading.add(buttonSkip);

        //set error view group
        viewGroupError.add(textViewAppName);
        viewGroupError.add(imageViewAppName);
        viewGroupError.add(textViewIssue);
        viewGroupError.add(buttonIssue);
        viewGroupError.add(buttonSkip);

        // The slow-network group is shown on top of the downloading screen without hiding it
        // first.
        viewGroupSlowNetwork.add(imageViewTurtle);
        viewGroupSlowNetwork.add(textViewSlowNetwork);

        //set no app icon group
        viewGroupNoAppIcon.add(imageViewAppNameRotateCircle);
    }

    /**
     * Appends the three walking frames and starts the animation loop; updateUiWhenTurtleMoving
     * only picks indices 0 to 2 of the list.
     */
    private void initTurtle() {
        turtleImages.add(getResources().getDrawable(R.drawable.op_turtle_walk0));
        turtleImages.add(getResources().getDrawable(R.drawable.op_turtle_walk1));
        turtleImages.add(getResources().getDrawable(R.drawable.op_turtle_walk2));
        imageViewTurtle.setImageDrawable(turtleImages.get(turtleImageIndex));

        runnableTurtleAnimation = new Runnable() {
            @Override
            public void run() {
                updateUiWhenTurtleMoving();
            }
        };

        handlerTurtleAnimation = new Handler();
        // First frame change after 500 ms; each step reposts runnableTurtleAnimation until a stop
        // swaps it for an empty one.
        handlerTurtleAnimation.postDelayed(runnableTurtleAnimation, 500);
    }

    private void initOthers() {
        buttonIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_OPTIMIZE_CACHE_RETRY, eventParams);
                onRetryDownloadCache();
            }
        });

        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_OPTIMIZE_CACHE_SKIP, eventParams);
                onSkipDownload();
            }
        });
    }

    /**
     * Entry point of the optimizing phase, and it is run again by a retry; what it does depends on
     * optimizeState, so repeated calls reuse a running or finished download instead of starting
     * over.
     */
    public void downloadManifestCacheIfPossible(AsyncGentleman.CodeBlockCallback callback) {
        onCompleteCallback = callback;
        isForceReloadWebView = false;

        // Apps in the exception list complete at once; returning here also skips arming the
        // activation timeout.
        if (shouldSkipIfInExceptionList()) {
            onCompleteCacheOptimization();
            return;
        }

        // Promotes Idle to Waiting so that a first call falls into the queueing branch below.
        if (optimizeState == OptimizeState.Idle) {
            optimizeState = OptimizeState.Waiting;
        }

        if (optimizeState == OptimizeState.Waiting) {
            // Order matters: onResetState stops old activity and builds a new progressCallback
            // before it is queued, and the timers are built and started only after that reset.
            onResetState();
            updateUIResetUI();
            hideWebViewAndShowOptimizingView();
            cacheDownloader.addToDownloadQueue(nodeId, appName, getProtaHostAndUpdateLatestProtaHost(), progressCallback);
            initHandlersAndRunables();
            initTurtle();
            // The first slow-network check runs 4 seconds after queueing and then reschedules
            // itself.
            handlerSlowNetworkAndTimeout.postDelayed(runnableCheckSlowNetworkAndTimeout, 4000);

        } else if (optimizeState == OptimizeState.Downloading) {
            hideWebViewAndShowOptimizingView();

        } else if (optimizeState == OptimizeState.Error) {
            hideWebViewAndShowOptimizingView();
            updateUIWhenDownloadHasError(lastError);

        } else if (optimizeState == OptimizeState.Finish) {
            showWebViewAndHideOptimizingView();
            onCompleteCacheOptimization();

        } else { // unknown state
            onStopAllDownloadActivities();
            showWebViewAndHideOptimizingView();
        }

        if (handlerActivateTimeout == null) {
            handlerActivateTimeout = new Handler();
        }

        // Armed on every call that is not in the exception list; after a finish the runnable is
        // the empty one from onStopAllDownloadActivities, and during a download the real one does
        // nothing because the state is no longer Idle or Waiting.
        handlerActivateTimeout.postDelayed(runnableDidActivate, 35000);
    }

    private boolean shouldSkipIfInExceptionList() {
        // Exact, case-sensitive matches on the app name.
        return appName.contentEquals("volumio")
                || appName.contentEquals("transmission");
    }

    /**
     * Cancels any running download and timers, puts the state back to Waiting and zeroes the
     * progress counters used by the stall and slow-network checks.
     */
    private void onResetState() {
        onStopAllDownloadActivities();

        optimizeState = OptimizeState.Waiting;
        isForceReloadWebView = false;

        previousDownloadCount = 0;
        currentDownloadCount = 0;
        slowNetworkCurrentProgress = 0;
        slowNetworkPreviousProgress = 0;

        progressCallback = new LocalCacheDownloader.ProgressCallback() {
            @Override
            public void onProgress(int downloadedCount, int total, String info) {
                onReceivedProgressInfo(downloadedCount, total, info);
            }
        };
    }


    /**
     * Finish is tested before error, so a report with downloadedCount at or above total always
     * counts as finished; for example 0 of 0 finishes, while 12 of 40 is progress.
     */
    private void onReceivedProgressInfo(int downloadedCount, int total, String info) {
        // Any report, whatever its kind, hides the endless loading spinner.
        onDownloadActivate();

        if (downloadedCount == Constants.PROX_FILE_TOTAL_MAX || downloadedCount >= total) {
            onDownloadFinish();

        } else if (downloadedCount == Constants.PROX_FILE_ERROR) {
            onDownloadError(info);

        } else {
            onDownloadHasProgress(downloadedCount, total);
        }
    }

    private void onDownloadActivate() {
        updateUIWhenDownloadGetActivated();
    }

    /**
     * Each counter pair shifts current into previous on the first report after a change, so the
     * previous dates track when the count or percent last moved. For reports of 5, 5 and then 8
     * files, the second 5 sets previousDownloadCount to 5 and stamps previousProgressDate, and the
     * 8 stamps currentProgressDate.
     */
    private void onDownloadHasProgress(int downloadedCount, int total) {
        optimizeState = OptimizeState.Downloading;
        isForceReloadWebView = true;
        totalDownloadCount = total;

        if (currentDownloadCount != previousDownloadCount) {
            previousDownloadCount = currentDownloadCount;
            previousProgressDate = new Date();
        }

        currentDownloadCount = downloadedCount;
        if (currentDownloadCount > previousDownloadCount) {
            currentProgressDate = new Date();
        }

        if (slowNetworkCurrentProgress != slowNetworkPreviousProgress) {
            slowNetworkPreviousProgress = slowNetworkCurrentProgress;
            slowNetworkPreviousProgressDate = new Date();
        }

        // Integer percent, for example 12 of 40 gives 0.3 times 100, which is 30.
        slowNetworkCurrentProgress = (int) ((currentDownloadCount / (totalDownloadCount * 1.0f)) * 100);
        if (slowNetworkCurrentProgress > slowNetworkPreviousProgress) {
            slowNetworkCurrentProgressDate = new Date();
        }

        updateUIWhenDownloadHasProgress();
    }

    /**
     * The finish event is logged only when a real total was seen and the user did not skip.
     */
    private void onDownloadFinish() {
        if (totalDownloadCount > 0 && totalDownloadCount != Constants.PROX_FILE_TOTAL_MAX && isSkipEnable == false) {
            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_OPTIMIZE_CACHE_FINISH, eventParams);
        }

        totalDownloadCount = 0;
        optimizeState = OptimizeState.Finish;
        // Timers are stopped before the callback runs, so no later timer tick can turn a finished
        // download into an error.
        onStopAllDownloadActivities();
        isFirstTimeGetManifest = false;
        isForceReloadWebView = false;

        onCompleteCacheOptimization();
        updateUIWhenDownloadFinish();
    }

    /**
     * Passes 1 to the stored callback.
     */
    private void onCompleteCacheOptimization() {
        onCompleteCallback.callbackCall(1);
    }

    /**
     * Stops everything and logs the error with its own parameter map; only a manifest parse error
     * lets the app continue, and otherwise the user must retry or skip from the error screen.
     */
    private void onDownloadError(String info) {
        optimizeState = OptimizeState.Error;
        lastError = info;
        onStopAllDownloadActivities();

        Map<String, String> params = new HashMap<>();
        params.put(Constants.FIREBASE_EVENT_PARAM_NODEID, nodeId);
        params.put(Constants.FIREBASE_EVENT_PARAM_APPNAME, appName);
        params.put(Constants.FIREBASE_EVENT_PARAM_ERROR, info);
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_OPTIMIZE_CACHE_ERROR, params);

        if (info.contentEquals(Constants.PROX_ERROR_CANNOT_PARSE_MANIFEST)) { //run anyway
            onCompleteCacheOptimization();
        }
        updateUIWhenDownloadHasError(info);
    }

    /**
     * After the pending posts are removed, the handlers and runnables are replaced so that the
     * self-rescheduling timers, which repost the runnable fields, now post empty runnables and
     * stop. The app icons are also cleared until the next UI update sets them.
     */
    private void onStopAllDownloadActivities() {
        cacheDownloader.clearDownload();
        progressCallback = new LocalCacheDownloader.ProgressCallback() {
            @Override
            public void onProgress(int downloadedCount, int total, String info) {

            }
        };

        handlerTurtleAnimation.removeCallbacksAndMessages(null);
        handlerActivateTimeout.removeCallbacksAndMessages(null);
        handlerSlowNetworkAndTimeout.removeCallbacksAndMessages(null);
        handlerTurtleAnimation = new Handler();
        handlerActivateTimeout = new Handler();
        handlerSlowNetworkAndTimeout = new Handler();

        runnableCheckSlowNetworkAndTimeout = new Runnable() {
            @Override
            public void run() {
            }
        };

        runnableDidActivate = new Runnable() {
            @Override
            public void run() {
            }
        };

        runnableTurtleAnimation = new Runnable() {
            @Override
            public void run() {
            }
        };

        imageViewAppName.setImageDrawable(null);
        imageViewAppNameProgress.setImageDrawable(null);
        imageViewAppNameRotateCircle.setImageDrawable(null);
    }

    /**
     * After the reset the state is Waiting, so the call below queues a new download using the same
     * completion callback.
     */
    private void onRetryDownloadCache() {
        onResetState();
        downloadManifestCacheIfPossible(onCompleteCallback);
    }

    /**
     * Skipping goes through the normal finish path, so the callback runs and the web view is
     * shown.
     */
    private void onSkipDownload() {
        isSkipEnable = true;
        isForceReloadWebView = true;
        onDownloadFinish();
    }

    /**
     * Runs every 4 seconds and only acts while the state is Downloading. It shows the turtle when
     * the percent has not moved for over 4 seconds, for example when the last change was 5000 ms
     * ago, and fails the download when the file count has not moved for over 35 seconds.
     */
    private void onTimerCheckingSlowNetwork() {
        if (optimizeState == OptimizeState.Downloading) {
            slowNetworkCurrentProgressDate = new Date();
            float slowNetworkDeltaInterval = (slowNetworkCurrentProgressDate.getTime() - slowNetworkPreviousProgressDate.getTime());
            if (slowNetworkDeltaInterval < 0.0f) {
                slowNetworkDeltaInterval = -slowNetworkDeltaInterval;
            }

            if (slowNetworkDeltaInterval > 4000.0f) { // over 4 seconds
                updateUIWhenDownloadHasSlowNetwork();

            } else {
                updateUIWhenDownloadHasNormalNetwork();
            }

            currentProgressDate = new Date();
            final float deltaInterval = (currentProgressDate.getTime() - previousProgressDate.getTime());
            if (deltaInterval > 35000.0f) { // over 35 seconds
                // Returning here stops the loop, because the timer is not reposted.
                onDownloadError(Constants.PROX_ERROR_LEFT_OVER_FILES);
                return;
            }

            if (optimizeState != OptimizeState.Downloading) {
                return;
            }
        }

        // Reposts the current runnable field; after a stop that field is empty, which ends the
        // loop.
        if (handlerSlowNetworkAndTimeout != null) {
            handlerSlowNetworkAndTimeout.postDelayed(runnableCheckSlowNetworkAndTimeout, 4000);
        }
    }

    /**
     * If no progress report has arrived 35 seconds after the request, the download is treated as
     * timed out.
     */
    private void onTimerCheckIfDownloadIsActivated() {
        if (optimizeState == OptimizeState.Idle || optimizeState == OptimizeState.Waiting) {
            onDownloadError(Constants.PROX_ERROR_TIMEOUT);
        }
    }

    /**
     * Loading screen: the app's background color, its display name, its icon, and a faded copy of
     * the icon that the progress screen brightens.
     */
    private void updateUIResetUI() {
        hideAllViewsInGroup(viewGroupAll);
        showAllViewsInGroup(viewGroupLoadingResources);

        // set background color
        String colorHex = Util.getBackgroundColorForAppName(appName);
        content.getBackground().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.SRC);

        // set text appName
        textViewAppName.setText(Util.getNiceAppName(appName));

        // set app icon
        showAppNameImage();

        imageViewAppName.setColorFilter(null);
        // Looks up the drawable by name at runtime, and the lookup gives 0 when no drawable has
        // that name.
        final int imageResAppName = getResources().getIdentifier(Util.getImageNameForAppName(appName), "drawable", getContext().getPackageName());
        Util.setScaledImage(getContext(), imageViewAppNameProgress, imageResAppName, reduceImageSizeFactor);

        Util.setScaledImage(getContext(), imageViewAppNameRotateCircle, R.drawable.am_loading_icon, reduceImageSizeFactor);
        textViewIssue.setText(getContext().getString(R.string.opti_loading_resources));
    }

    private void updateUIWhenDownloadGetActivated() {
        progressBarForeverCircle.setVisibility(View.GONE);
    }

    /**
     * For 12 of 40 files, progress is 0.3, so the faded icon gets alpha 0.3 and the text and bar
     * read 30%.
     */
    private void updateUIWhenDownloadHasProgress() {
        hideAllViewsInGroup(viewGroupAll);
        showAllViewsInGroup(viewGroupDownloading);

        final float progress = ((currentDownloadCount * 1.0f) / (totalDownloadCount));
        final int percent = (int) (progress * 100);
        imageViewAppNameProgress.setAlpha(progress);
        textViewProgress.setText(String.valueOf(percent) + "%");
        progressBarDownloadCache.setProgress(percent);
    }

    /**
     * Error screen: a grey background, a greyscale icon, and an icon and message chosen from the
     * error string; an unrecognized error keeps the app icon set by showAppNameImage.
     */
    private void updateUIWhenDownloadHasError(String info) {
        hideAllViewsInGroup(viewGroupAll);
        showAllViewsInGroup(viewGroupError);

        final String colorHex = Util.getBackgroundColorForAppName("grey");
        content.getBackground().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.SRC);
        showAppNameImage();
        imageViewAppName.setColorFilter(Util.getGreyScaleFilter());
        if (info == null) {
            Util.setScaledImage(getContext(), imageViewAppName, R.drawable.icon_warning_mark, reduceImageSizeFactor);
            textViewIssue.setText(getContext().getString(R.string.opti_error_unknown));

        } else if (info.isEmpty()) {
            Util.setScaledImage(getContext(), imageViewAppName, R.drawable.icon_warning_mark, reduceImageSizeFactor);
            textViewIssue.setText(getContext().getString(R.string.opti_error_unknown));

        } else if (info.contentEquals(Constants.PROX_ERROR_NO_INTERNET)) {
            Util.setScaledImage(getContext(), imageViewAppName, R.drawable.icon_not_connect_internet, reduceImageSizeFactor);
            textViewIssue.setText(getContext().getString(R.string.opti_error_no_internet));

        } else if (info.contentEquals(Constants.PROX_ERROR_LEFT_OVER_FILES)) {
            // For a stalled download, the background becomes a gradient from the app's color to
            // grey.
            final int colorAppNameHex = Color.parseColor(Util.getBackgroundColorForAppName(appName));
            final int colorWarningHex = Color.parseColor(Util.getBackgroundColorForAppName("grey"));

            content.setBackgroundDrawable(Util.getDrawableGradient(colorAppNameHex, colorWarningHex));

            Util.setScaledImage(getContext(), imageViewAppName, R.drawable.icon_failed_download, reduceImageSizeFactor);
            textViewIssue.setText(getContext().getString(R.string.opti_error_download_fail_to_complete));

        } else if (info.contentEquals(Constants.PROX_ERROR_NO_MANIFEST)) {
            Util.setScaledImage(getContext(), imageViewAppName, R.drawable.icon_not_found, reduceImageSizeFactor);
            textViewIssue.setText(getContext().getString(R.string.opti_error_fail_optimize));

        } else {
            textViewIssue.setText(getContext().getString(R.string.opti_error_fail_optimize));
        }

        // Redraws the content so that the changed background appears.
        content.invalidate();
    }

    private void updateUIWhenDownloadFinish() {
        showWebViewAndHideOptimizingView();
    }

    private void updateUIWhenDownloadHasSlowNetwork() {
        // The turtle is shown only during a download, so a late check cannot bring it up on
        // another screen.
        if (optimizeState == OptimizeState.Downloading) {
            showAllViewsInGroup(viewGroupSlowNetwork);
        }
    }

    private void updateUIWhenDownloadHasNormalNetwork() {
        hideAllViewsInGroup(viewGroupSlowNetwork);
    }

    /**
     * Treats the progress bar as 70% of the screen width, centered. On a 1000-pixel screen the bar
     * is 700 pixels wide with 150 pixels on each side; a 40-pixel turtle gives locx 130, so at 50%
     * progress x is 0.5 times 700 plus 130, which is 480. Y sets the turtle's bottom on the bar's
     * top.
     */
    private void updateUiWhenTurtleMoving() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;

        final float barWidth = width * 0.7f;
        final float locx = ((width - barWidth) / 2) - (imageViewTurtle.getWidth() / 2);

        // Advances the frame as 1, 2, 0, and so on.
        turtleImageIndex = (++turtleImageIndex % 3);
        imageViewTurtle.setImageDrawable(turtleImages.get(turtleImageIndex));
        imageViewTurtle.setY(progressBarDownloadCache.getY() - imageViewTurtle.getHeight());
        imageViewTurtle.setX((progressBarDownloadCache.getProgress() / 100f) * barWidth + locx);

        if (handlerTurtleAnimation != null) {
            handlerTurtleAnimation.postDelayed(runnableTurtleAnimation, 500);
        }
    }

    /**
     * Apps whose image name equals the default's get the generic grid icon plus a rotating circle;
     * any earlier rotation is ended first.
     */
    private void showAppNameImage() {
        String imageAppName = Util.getImageNameForAppName(appName);

        showAppNameImageWithRotatingCircleStopAnimation();

        if (imageAppName.contentEquals(Util.getImageNameForAppName("default"))) {
            imageAppName = "icon_grid";
            showAppNameImageWithRotatingCircleStartAnimation();
        }

        final int imageResAppName = getResources().getIdentifier(imageAppName, "drawable", getContext().getPackageName());
        Util.setScaledImage(getContext(), imageViewAppName, imageResAppName, reduceImageSizeFactor);
    }

    private void showAppNameImageWithRotatingCircleStopAnimation() {
        if (imageAppNameRotateAnimation != null) {
            imageAppNameRotateAnimation.end();
        }
    }

    private void showAppNameImageWithRotatingCircleStartAnimation() {
        showAllViewsInGroup(viewGroupNoAppIcon);
        progressBarForeverCircle.setVisibility(View.GONE);

        // The animator is built once and reused; it rotates the circle to 360 degrees every 2
        // seconds, repeating without end.
        if (imageAppNameRotateAnimation == null) {
            imageAppNameRotateAnimation = ObjectAnimator.ofFloat(imageViewAppNameRotateCircle, "rotation", 360f);
            imageAppNameRotateAnimation.setDuration(2000);
            imageAppNameRotateAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        }

        imageAppNameRotateAnimation.start();
    }

    private void showWebViewAndHideOptimizingView() {
        hideAllViewsInGroup(viewGroupSlowNetwork);
        webView.setVisibility(View.VISIBLE);
    }

    private void hideWebViewAndShowOptimizingView() {
        // INVISIBLE rather than GONE keeps the web view in the layout while the optimizing views
        // cover its place.
        webView.setVisibility(View.INVISIBLE);
    }

    private void showAllViewsInGroup(List<View> views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void hideAllViewsInGroup(List<View> views) {
        for (View v : views) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * If the web view already shows this app, the page is reloaded only when a reload is forced;
     * otherwise the final URL from urlStatus is loaded as given, or the default address is used.
     */
    public void loadProtaAppUrl() {
        if (isCurrentUrlSameWithDefaultUrl()) {
            if (isForceReloadWebView) {
                refreshWebView(false);
            }
        } else {
            loadUrl(urlStatus != null ? urlStatus.finalUrlString : getDefaultUrl());
        }
    }

    public boolean isCurrentUrlSameWithDefaultUrl() {
        final String currentUrl = (webView.getUrl() == null) ? "" : webView.getUrl();

        if (currentUrl.startsWith("http") == false) {
            return false;
        }

        try {
            final URI currentURI = new URI(currentUrl);
            if (currentURI.getPath().startsWith("/" + nodeId + "/" + appName)) {
                return true;
            } else {
                return false;
            }
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    @Deprecated
    public void loadUrl(String urlString) {
        // If the address does not parse as a URL, a UTF-8 decoded form is tried; if that also
        // fails, nothing is loaded.
        try {
            new URL(urlString); // Check incorrect format

            loadCorrectUrl(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            try {
                String decodedUrlString = URLDecoder.decode(urlString, "UTF-8");
                new URL(decodedUrlString); // Check incorrect format

                loadCorrectUrl(decodedUrlString);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void loadCorrectUrl(String urlString) {
        // Makes the web view visible and shows the shared loading circle before the load starts.
        webView.setVisibility(View.VISIBLE);
        PProgressCircleBar.getSharedInstance().showLoadingCircle();
        super.loadUrl(urlString);
    }

    @Override
    public PWebView getWebView() {
        return webView;
    }

    @Override
    public void refreshWebView(boolean hardReload) {
        // A hard reload clears this app's cache entry, dispatches an open-app action for its
        // source URL, and restarts the download; a soft reload only reloads the page.
        if (hardReload) {
            LocalCacheDb cacheDb = new LocalCacheDb();
            cacheDb.clearCache(nodeId + "/" + appName);
            AppStore.getInstance().dispatch(AppAction.getAppActionForUrlOpenApp(urlStatus != null ? urlStatus.sourceUrlString : Util.getOpenAppUrlString(nodeId, appName))); // re-open the app from its source url
            onRetryDownloadCache();
        } else {
            webView.reload();
        }
    }

    @Override
    public void fireEvent(String eventName, Object data) {
        webView.fireEvent(eventName, data);
    }

    private void subscribeAndListenForAppState() {
        // Keyed by getAppKey; each new state replaces appState, which
        // getProtaHostAndUpdateLatestProtaHost reads.
        AppStore.getInstance().subscribe(getAppKey(), new AppState.AppStateListener() {
            @Override
            public void onStateChange(AppState newAppState) {
                appState = newAppState;
            }
        });
    }
}
