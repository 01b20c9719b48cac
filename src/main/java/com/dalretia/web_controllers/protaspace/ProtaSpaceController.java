/*
 * A WebViewController for the Prota space page. Each constructor calls initSubViews after the
 * superclass constructor; initSubViews sets up pull-to-refresh, shows the web view and hides
 * buttonIssue. A pull logs an app-refresh analytics event, then reloads. The spinner is cleared
 * after a fixed two seconds, without waiting for the page. refreshWebView loads the local Prota
 * address while ApModeListener reports a Prota connection, and otherwise the https URL of the
 * current ProtaHost host. isHardReload makes no difference. fireEvent passes events straight to
 * the web view.
 */
package com.dalretia.web_controllers.protaspace;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.web_controllers.ProtaHost;
import com.dalretia.web_controllers.WebViewController;
import com.dalretia.web_controllers.custom_view.PSwipeRefreshLayout;

public class ProtaSpaceController extends WebViewController {

    public ProtaSpaceController(Context context) {
        super(context);
        initSubViews();
    }

    public ProtaSpaceController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubViews();
    }

    public ProtaSpaceController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSubViews();
    }

    @Override
    protected void initSubViews() {
        initRefreshLayout();
        webView.setVisibility(VISIBLE);
        buttonIssue.setVisibility(GONE);
    }

    @Override
    protected void initRefreshLayout() {
        // Relies on the superclass layout containing swipe_webController; findViewById returns
        // null otherwise.
        pSwipeRefreshLayout = (PSwipeRefreshLayout)findViewById(R.id.swipe_webController);
        pSwipeRefreshLayout.setWebView(webView);

        pSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The event records the current host as the app name and the space address
                        // as the node id.
                        FirebaseLogger.getSharedInstance()
                                .logEventWithParams(
                                        Constants.FIREBASE_EVENT_APP_REFRESH,
                                        Constants.FIREBASE_EVENT_PARAM_APPNAME, ProtaHost.getHost(),
                                        Constants.FIREBASE_EVENT_PARAM_NODEID, ProtaHost.getProtaSpaceHttpAddress()
                                );

                        refreshWebView(false);

                        // new Handler() binds to the looper of the calling thread, which is the UI
                        // thread inside a refresh callback, so setRefreshing runs on the UI
                        // thread.
                        Handler handler = new Handler();
                        // Runs 2000 ms later whether or not the reload has finished.
                        handler.postDelayed(new Runnable()  {
                            @Override
                            public void run() {
                                pSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 2000);
                    }
                }
        );
    }

    @Override
    public void refreshWebView(boolean isHardReload) {
        // The connection check runs on every refresh, so the target can change between pulls.
        if (ApModeListener.isConnectedToProta()) {
            loadUrl(Constants.PROTA_LOCAL_URL_ADDRESS);
        } else {
            loadUrl(getDefaultUrl());
        }
    }

    @Override
    public String getDefaultUrl() {
        return "https://" + ProtaHost.getHost();
    }

    @Override
    public void fireEvent(String eventName, Object value) {
        webView.fireEvent(eventName, value);
    }
}
