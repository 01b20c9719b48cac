/*
 * Hosts web content in an Android WebView with JavaScript, DOM storage and app cache enabled, and
 * routes the page's navigations through a custom client. Unless the device is connected in AP
 * mode, each navigation URL is classified by UrlStatusBuilder and sent to a native-API event, an
 * app-open store action, an external intent or a popup activity. Subresource requests are answered
 * from a LocalCacheDb keyed by URL path when an entry exists. Each finished page gets injected
 * scripts and a posted PageFinishedEvent. Native-API responses come back to the page as JavaScript
 * calls or as progress-bar updates.
 */
package com.dalretia.web_controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalretia.events.Event;
import com.dalretia.events.types.NativeApiEvent;
import com.dalretia.events.types.OpenAppRequestEvent;
import com.dalretia.events.types.PageFinishedEvent;
import com.dalretia.events.types.WebViewReceivedErrorEvent;
import com.dalretia.local_server.LocalCacheDb;
import com.dalretia.local_server.LocalCacheResponse;
import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.state_management.AppAction;
import com.dalretia.state_management.AppStore;
import com.dalretia.utility.Constants;
import com.dalretia.utility.PToast;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.utility.Util;
import com.dalretia.utility.http.HttpClient;
import com.dalretia.web_controllers.custom_view.PProgressBar;
import com.dalretia.web_controllers.custom_view.PProgressCircleBar;
import com.dalretia.web_controllers.popup.ExternalPageActivity;
import com.dalretia.web_controllers.protaapp.ProtaAppController;
import com.dalretia.web_controllers.protaapp.ProtaAppWebView;
import com.dalretia.web_controllers.urlstatus.UrlStatus;
import com.dalretia.web_controllers.urlstatus.UrlStatusBuilder;

import java.net.URI;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public class PWebView extends WebView {
    String TAG = PWebView.class.getSimpleName();

    /**
     * Forwards native events, local-cache values and the native object into the page; created in
     * init right after the settings and clients are set.
     */
    protected JavaScriptEvaluator jsEva;

    /**
     * Called from onOverScrolled on each overscroll, after isOverlap has been set.
     */
    public interface PWebViewScrollEventListener {
        void onOverScrolled();
    }

    PWebViewClient webViewClient;
    PWebViewScrollEventListener scrollEventlistener;
    /**
     * Optional; while it is null, updateProgressPercent does nothing. WebViewController supplies
     * one after construction.
     */
    PProgressBar progressBar;

    /**
     * Keyed by URL path only. shouldInterceptRequest reads it, and writes only icon responses
     * under /clique/icons.
     */
    LocalCacheDb cacheDb;

    /**
     * Gesture state for onInterceptTouchEvent: isGoingDown becomes true once a drag moves more
     * than gapThreshold (200) pixels below the ACTION_DOWN point stored in startingY.
     */
    boolean isGoingDown = false;
    float startingY = 0;
    float gapThreshold = 200;

    /**
     * Holds at most one entry. Each new openApp URL replaces the previous one, and a repeat of it
     * is dropped but also empties the stack. So with the same URL three times in a row, the first
     * and third are loaded and the second is not.
     */
    Stack<String> recentProtaAppUrls = new Stack<>();
    /**
     * Set by onOverScrolled and cleared on every ACTION_DOWN and ACTION_UP, so it only reflects an
     * overscroll within the current gesture.
     */
    boolean isOverlap = false;

    /**
     * Picks the WebView type for a controller class: ProtaAppController gets a ProtaAppWebView,
     * and any other class gets a plain PWebView.
     */
    public static class Builder {
        Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public PWebView getWebview(Class<?> controllerClazz) {

            if(controllerClazz == ProtaAppController.class) {
                return new ProtaAppWebView(activity);
            }

            return new PWebView(activity);
        }
    }

    public PWebView(Context context) {
        super(context);
        init();
    }

    public PWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors: applies settings and clients first, then creates the JavaScript
     * evaluator and the path-keyed cache that the client callbacks use.
     */
    void init() {
        initWebView();

        jsEva = new JavaScriptEvaluator(this);

        cacheDb = new LocalCacheDb();
    }

    public void setScrollEventListener(PWebViewScrollEventListener scrollEventListener) {
        this.scrollEventlistener = scrollEventListener;
    }

    public void setProgressBar(PProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Delegates to the evaluator, which delivers the named event and its data to the page.
     */
    public void fireEvent(final String eventName, Object eventData){
        jsEva.fireNativeEvent(eventName, eventData);
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        // Remote debugging is enabled only for debuggable builds on API 19 and above. The setting
        // is static, so it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && 0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        setVerticalScrollBarEnabled(false);

        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setAllowFileAccess(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        // App cache files are stored in the app's own cache directory.
        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());

        webViewClient = new PWebViewClient();

        this.setWebViewClient(webViewClient);

        // ### Disable the opening of a new window if a window is opened to a link,
        // but prevent opening a new window when attempting to open a popup window.
        settings.setSupportMultipleWindows(false);

        // ### Disable opening new windows to links without a user click
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Window requests reuse this same view, and progress and console output drive the shared
        // loading circle.
        this.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // Reuse this web view as the target of the new window
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(PWebView.this);
                resultMsg.sendToTarget();
                return true;
            }

            // Activity.setProgress expects 0 to 10000, so WebView's 0 to 100 value is scaled by
            // 100 (45 becomes 4500). At 100 the shared loading circle is hidden.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ((Activity) getContext()).setProgress(newProgress * 100);

                Log.d(TAG, "loading progress" + newProgress);
                if(newProgress >= 100) {
                    PProgressCircleBar.getSharedInstance().hideLoadingCircle();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "onConsoleMessage:" + consoleMessage.message());

                // Matches the probe injected in onPageFinished, which logs 'android:true' or
                // 'android:false'. An exact 'android:true' records that the space page has loaded
                // once, which stops later probes.
                if (consoleMessage.message().contentEquals("android:true")) {
                    Util.setLoadedProtaSpaceOnce(true);
                }

                // An app-cache checking message in the console also counts as loaded and hides the
                // loading circle.
                if(consoleMessage.message().contains("Application Cache Checking event")) {
                    PProgressCircleBar.getSharedInstance().hideLoadingCircle();
                }
                return super.onConsoleMessage(consoleMessage);
            }


        });

    }

    /**
     * Shows the bar only for values strictly between 0 and 100. For example, 37 shows 37%, while
     * 0, 100 or any value outside that range hides it.
     */
    private void updateProgressPercent(int percent) {
        if (progressBar != null) {
            if (percent > 0 && percent < 100) {
                progressBar.show();
                progressBar.updatePercent(percent);
            } else {
                progressBar.hide();
            }
        }
    }

    /**
     * super still runs so WebView keeps its own handling. The method returns true, intercepting
     * the gesture, only when the current drag has gone more than gapThreshold downward and an
     * overscroll was seen during it. For example, DOWN at y=100 and MOVE to y=350 gives a move of
     * 250, which is over 200.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            startingY = ev.getY();
            isGoingDown = false;
            isOverlap = false;
        }

        if (action == MotionEvent.ACTION_UP) {
            isGoingDown = false;
            isOverlap = false;
        }

        // The move is measured from the DOWN point, so an upward drag is negative and never sets
        // isGoingDown. Once set, it stays true until the next DOWN or UP.
        if (action == MotionEvent.ACTION_MOVE) {
            float move = ev.getY() - startingY;
            if (move > gapThreshold) {
                isGoingDown = true;
            }
        }

        return isGoingDown && isOverlap;
    }

    /**
     * Marks the current gesture as overscrolled before notifying the listener, so the next MOVE
     * can be intercepted.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean rubberWallX, boolean rubberWallY) {
        super.onOverScrolled(scrollX, scrollY, rubberWallX, rubberWallY);
        isOverlap = true;

        if(scrollEventlistener != null) {
            scrollEventlistener.onOverScrolled();
        }
    }


    // param - data can be any object - datastructure will be converted to json
    void javascriptSend(String eventName, Object data) {

        // The event name goes inside single quotes as a string argument, and the data follows as
        // Util.toJson output. For example, event foo gives
        // javascript:Native.results('foo',<json>).
        String jsCall = "javascript:Native.results('" + eventName + "'," + Util.toJson(data) + ")";

        Log.d(TAG, jsCall);
        this.loadUrl(jsCall);
    }

    public void sendWebLocalCache(String cacheKey, String cacheValue) {
        jsEva.sendWebLocalCache(cacheKey, cacheValue);
    }

    /**
     * Decides which navigations the WebView loads itself, serves cached resources and reports page
     * completion and errors.
     */
    class PWebViewClient extends WebViewClient {

        /**
         * Returning true stops WebView from loading the URL itself. In AP mode the default
         * decision applies. Otherwise the result is the UrlStatus's shouldOverrideRequest flag,
         * except for a malformed URL or OpenApp, which both return true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean ignore = true;

            Log.d(TAG, "loading URL:" + url);

            if (ApModeListener.isConnectedToProta()) {
                ignore = super.shouldOverrideUrlLoading(view, url);
            } else {


                final UrlStatus urlStatus = UrlStatusBuilder.build(url, this.getClass().getName());
                // A URL that cannot be classified is only reported with a toast; ignore stays
                // true, so it is not loaded.
                if (urlStatus == null) {
                    PToast.toast("Url is in incorrect format");
                } else {

                    switch (urlStatus.mode) {

                        case NativeApi:
                            handleNativeApi(urlStatus);
                            break;

                        case OpenApp:
                            // Returns early with true, so shouldOverrideRequest is not consulted
                            // for OpenApp.
                            AppStore.getInstance().dispatch(AppAction.getAppActionForUrlOpenApp(url));
                            return ignore;

                        case External:
                            handleExternal(urlStatus);
                            break;

                        case Popup:
                            handlePopup(urlStatus);
                            break;

                    }
                    ignore = urlStatus.shouldOverrideRequest;
                }
            }
            return ignore;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        /**
         * After each page load, pushes the native object, probes for the space page, adds the
         * ftl_ended listener, hides the loading circle and posts PageFinishedEvent.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            jsEva.sendOrDisableNativeObjectToProtaSpaceAndIFrame();

            //*** Added for checking  whether load prota webview.
            if(!Util.hasLoadedProtaSpaceOnce()){
                // The probe is true only when the page has window.native and its address equals
                // PROTA_SPACE_HTTP_ADDRESS exactly. Its result reaches onConsoleMessage through
                // console.info.
                String script = "(window.native != null)";
                script += " && (window.location.href==='" + Constants.PROTA_SPACE_HTTP_ADDRESS + "')";

                loadUrl("javascript:console.info('android:' + (" + script + "))");
            }

            // FTL script
            String ftlEventInject = "document.addEventListener('ftl_ended', function(event) {\n" +
                    "      var params = '';\n"+
                    "      if(event.args) {\n" +
                    "        for (var key in event.args) {\n" +
                    "          if (event.args.hasOwnProperty(key)) {\n" +
                    "            params += '&' + key + '=' + event.args[key];\n" +
                    "          }\n" +
                    "        }\n" +
                    "      }\n"+
                    "      window.location.href = 'prota://logCustomEvent?eventType=ftl_ended' + params;\n"+
                    "   });";

            PWebView.this.loadUrl("javascript:" + ftlEventInject);


            PProgressCircleBar.getSharedInstance().hideLoadingCircle();

            EventBus.getDefault().post(new PageFinishedEvent(webView, url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "loading webview error: " + description + " failingUrl: " + failingUrl);

            if(failingUrl.startsWith("prota://")) {
                return;
            }

            WebViewReceivedErrorEvent.WebViewErrorRequestPayload requestPayload = new WebViewReceivedErrorEvent.WebViewErrorRequestPayload(errorCode, description, failingUrl);
            WebViewReceivedErrorEvent wrapperEvent = new WebViewReceivedErrorEvent(requestPayload, null);
            EventBus.getDefault().post(wrapperEvent);
        }


        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        /**
         * WebView calls this off the UI thread, so the loads in checkAndHandleInterceptUrl are
         * posted to the main thread. Returns a cached response for the URL's path, or null so
         * WebView fetches the resource itself. Any exception is logged and also yields null.
         */
        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

            try {

                checkAndHandleInterceptUrl(url);

                Log.d(TAG, "request:" + url);

                URI uri = new URI(url);
                String path = uri.getPath();

                // A directory is cached as its index.html
                if (path.endsWith("/")) {
                    // For example, /app/ is looked up as /app/index.html.
                    path = path + "index.html";
                }

                // Only the path is used, so host and query string do not affect a hit.
                LocalCacheResponse cacheResponse = cacheDb.get(path, LocalCacheResponse.class);
                //*** Have cache
                if (cacheResponse != null) {
                    // Brackets are stripped from the stored content type, so [text/html] becomes
                    // text/html. The encoding is always given as UTF-8.
                    WebResourceResponse webResourceResponse = new WebResourceResponse(cacheResponse.contentType.replaceAll("(\\[|\\])", ""), "UTF-8", cacheResponse.getBodyData());

                    Log.d(TAG, "hit cache:" + path);

                    return webResourceResponse;
                }
                //*** Don't have cache
                else
                {
                    // Only .ico files under /clique/icons are fetched synchronously and stored
                    // here. This request still returns null, so WebView loads it itself and the
                    // stored copy serves later requests.
                    if(path.contains("/clique/icons") && path.endsWith(".ico")){
                        LocalCacheResponse response = HttpClient.getInstance().requestHttpConnectionAndMakeLocalCacheResponse(url);
                        cacheDb.put(path, response);
                    }

                    Log.d(TAG, "hit non cache:" + url);

                    return null;
                }

            } catch (final Exception e) {
                Log.e(TAG, e.getMessage());
            }

            Log.d(TAG, "hit non cache:" + url);

            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Side effects triggered from resource interception for two kinds of URL; it never changes
         * the response returned.
         */
        private void checkAndHandleInterceptUrl(final String url) {

            // This one address is opened through an external intent, and the view is stopped and
            // sent back to PROTA_SPACE_HTTP_ADDRESS on the main thread.
            if(url.contentEquals("https://info-page.example/") ) {

                final UrlStatus urlStatus = UrlStatusBuilder.build(url, "TEMPORARY_FIX");
                handleExternal(urlStatus);

                ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                    @Override
                    public void run() {
                        PWebView.this.stopLoading();
                        PWebView.this.loadUrl(Constants.PROTA_SPACE_HTTP_ADDRESS);
                    }
                });

            }

            // openApp URLs are loaded into this view unless they repeat the URL on top of
            // recentProtaAppUrls.
            if(url.startsWith("prota://openApp")) {

                if(recentProtaAppUrls.isEmpty()) {
                    recentProtaAppUrls.push(url);
                } else {

                    String topUrl = recentProtaAppUrls.pop();

                    if(topUrl.contentEquals(url)) {
                        return;
                    } else {
                        recentProtaAppUrls.push(url);
                    }
                }

                // WebView methods must run on the main thread, and this path starts on the
                // interception thread.
                ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                    @Override
                    public void run() {
                        PWebView.this.loadUrl(url);
                        Log.d(TAG, "checkAndHandleInterceptUrl: " + url);
                    }
                });
            }
        }

    }


    /**
     * Posts a NativeApiEvent for the raw URL. Its response is applied on the UI thread because it
     * touches views and the WebView. loadProgress responses update the progress bar, and every
     * other method is returned to the page through javascriptSend.
     */
    private void handleNativeApi(UrlStatus urlStatus) {
        Uri request = Uri.parse(urlStatus.sourceUrlString);

        Event event = new NativeApiEvent(request, new Event.EventCallback() {
            @Override
            public void onResponse(Object data) {
                final NativeApiEvent.NativeApiResponsePayload response = (NativeApiEvent.NativeApiResponsePayload) data;

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // NOTE: special for load-progress event
                        if (response.method.contentEquals("loadProgress")) {
                            // The response is a JSON string whose percent value is parsed as an
                            // integer. For example, {"percent":"40"} shows 40%.
                            Map<String, String> responseMap = Util.fromJson((String) response.response, Map.class);
                            int percent = Integer.parseInt(responseMap.get("percent"));
                            updateProgressPercent(percent);

                        } else {
                            javascriptSend(response.method, response);
                        }
                    }
                });
            }
        });
        EventBus.getDefault().post(event);
    }


    /**
     * Posts an OpenAppRequestEvent carrying the node id, the app name and the full status.
     */
    private void handleOpenApp(UrlStatus urlStatus) {
        OpenAppRequestEvent openAppEvent = new OpenAppRequestEvent(urlStatus.nodeId, urlStatus.appName, urlStatus);
        EventBus.getDefault().post(openAppEvent);
    }

    /**
     * Opens ExternalPageActivity with the original URL under the extra key "request".
     */
    private void handlePopup(UrlStatus urlStatus) {
        Intent intent = new Intent(getContext(), ExternalPageActivity.class);
        intent.putExtra("request", urlStatus.sourceUrlString);
        getContext().startActivity(intent);
    }

    /**
     * Uses finalUrlString, not the source URL, and lets any app that handles ACTION_VIEW open it.
     */
    private void handleExternal(UrlStatus urlStatus) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStatus.finalUrlString));
        getContext().startActivity(intent);
    }

    /**
     * ProtaAppWebView instances are left as they are; any other view reloads the space address.
     */
    private void restoreProtaSpaceUrl() {
        if(! (this instanceof ProtaAppWebView)) {
            loadUrl(Constants.PROTA_SPACE_HTTP_ADDRESS);
        }
    }

    /**
     * Empty in this class; subclasses can override it.
     */
    protected void restoreProtaAppHomeScreen() {

    }
}
