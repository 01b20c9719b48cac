/*
 * Base layout that inflates webview_controller, looks up its loading-screen views and places a
 * full-size PWebView with a hidden PProgressBar in the web view holder. Every constructor runs
 * initView, so a subclass override of initUi or initWebView runs before that subclass's own field
 * initialisers. Refresh, default URL, event and subview methods throw until a subclass overrides
 * them. loadUrl adds native values to the cookie before loading.
 */
package com.dalretia.web_controllers;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalretia.prota.R;
import com.dalretia.web_controllers.custom_view.PProgressBar;
import com.dalretia.web_controllers.custom_view.PSwipeRefreshLayout;

abstract public class WebViewController extends ConstraintLayout {

    protected ViewGroup webViewHolder;
    protected ViewGroup content;

    protected PWebView webView;
    protected PSwipeRefreshLayout pSwipeRefreshLayout;
    protected ProgressBar progressBarDownloadCache, progressBarForeverCircle;
    protected ImageView imageViewAppName, imageViewTurtle, imageViewAppNameProgress, imageViewAppNameRotateCircle;
    protected TextView textViewProgress;
    protected TextView textViewAppName, textViewExp, textViewOptimizing, textViewIssue, textViewSlowNetwork;
    protected ImageButton buttonSkip, buttonIssue;


    public WebViewController(Context context) {
        super(context);

        initView();
    }

    public WebViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public WebViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Order matters: initUi must find webViewHolder before initWebView adds the view to it, and
     * webView must exist before it is linked to the progress bar.
     */
    protected void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.webview_controller, this);

        initUi();

        initWebView();

        PProgressBar progressBar = new PProgressBar(getContext());
        progressBar.hide();
        webViewHolder.addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.setProgressBar(progressBar);
    }

    protected void initUi() {

        content = findViewById(R.id.layout_webview_content);
        webViewHolder = findViewById(R.id.layout_webController_webViewContainer);

        textViewProgress = findViewById(R.id.textView_webController_progress);
        textViewAppName = findViewById(R.id.textView_webController_appName);
        textViewExp = findViewById(R.id.textView_webController_explain);
        textViewIssue = findViewById(R.id.textView_webController_issue);

        textViewOptimizing = findViewById(R.id.textView_webController_optimizing);
        textViewSlowNetwork = findViewById(R.id.textView_webController_slowNetwork);

        imageViewAppName = findViewById(R.id.imageView_webController_appImage);
        imageViewAppNameRotateCircle = findViewById(R.id.imageView_webController_appImageRotateCircle);
        imageViewAppNameProgress = findViewById(R.id.imageView_webController_appImage_progress);
        imageViewTurtle = findViewById(R.id.imageView_webController_appImageTurtle);

        buttonIssue = findViewById(R.id.imageButton_webController_issue);
        buttonSkip = findViewById(R.id.imageButton_webController_skip);
        progressBarDownloadCache = findViewById(R.id.progressBar_webController_progress);
        progressBarForeverCircle = findViewById(R.id.progressBar_forever_circle);


    }

    /**
     * Subclasses may override this to supply a different PWebView; initView then links whichever
     * view is in webView to the progress bar.
     */
    protected  void initWebView() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView = new PWebView(getContext());
        webViewHolder.addView(webView, layoutParams);
    }

    /**
     * This and the refresh, default URL and event methods below must be overridden; the base
     * versions throw RuntimeException.
     */
    protected void initSubViews() {
        throw new RuntimeException("Should be implemented by subclass");
    }

    public PWebView getWebView() {
        return webView;
    }

    /**
     * Cookie values are refreshed before each load made through the controller; calling
     * getWebView().loadUrl directly skips this step.
     */
    public void loadUrl(String url) {
        Cookie.getSharedInstance().addNativeValueToCookie();

        getWebView().loadUrl(url);
    }

    protected void initRefreshLayout() {
        throw new RuntimeException("Should be implemented by subclass");
    }

    public void refreshWebView(boolean byRefreshLayout) {
        throw new RuntimeException("Should be implemented by subclass");
    }

    public String getDefaultUrl() {
        throw new RuntimeException("Should be implemented by subclass");
    }

    public void fireEvent(String eventName, Object eventData) {
        throw new RuntimeException("Should be implemented by subclass");
    }

    /**
     * Destroys the WebView while leaving it in webViewHolder; the WebView must not be used
     * afterwards.
     */
    public void destroyAndRemoveFromLayout() {
        webView.destroy();
    }

    public void showView() {
        setVisibility(View.VISIBLE);
    }

    /**
     * GONE also removes the controller from layout, unlike INVISIBLE.
     */
    public void hideView() {
        setVisibility(View.GONE);
    }

    /**
     * Passes through to the WebView, which hands the pair to its JavaScript evaluator.
     */
    public void sendWebLocalCache(String key, String value) {
        webView.sendWebLocalCache(key, value);
    }

}
