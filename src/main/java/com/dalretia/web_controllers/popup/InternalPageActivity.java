package com.dalretia.web_controllers.popup;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dalretia.prota.R;

public class InternalPageActivity extends PopupPageActivity {
    private static final String TAG = "InternalPageActivity";

    /**
     * Compared with equals, so the URL must match exactly, with no trailing slash or query.
     */
    private final String SHOW_CLOSE_BUTTON_REQ = "prota://showCloseButton";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the external-page layout that super.onCreate set, so the inherited webview
        // field has to be looked up again in the new layout.
        setContentView(R.layout.activity_internal_page);

        webview = (WebView) findViewById(R.id.internalWebView);

        String request = getIntent().getStringExtra("request");

        // When the extra is missing, the default false leaves the button visible.
        boolean shouldHideCloseButton = getIntent().getBooleanExtra("hideCloseButton", false);
        if (shouldHideCloseButton) {
            hideCloseButton();
        }

        webview.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webview.getSettings();

        webSettings.setAllowFileAccess(true);

        // Both setters exist only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The flags value is a bitmask; a nonzero AND means FLAG_DEBUGGABLE is set, so release
            // builds keep debugging off.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webview.loadUrl(request);
        webview.setWebViewClient(new CustomWebViewClient());
    }

    private void showCloseButton() {
        ImageButton button = (ImageButton)findViewById(R.id.internalImageButton);
        button.setVisibility(View.VISIBLE);
    }

    private void hideCloseButton() {
        ImageButton button = (ImageButton)findViewById(R.id.internalImageButton);
        // INVISIBLE keeps the button's space in the layout, so the page does not shift when
        // showCloseButton makes it visible again.
        button.setVisibility(View.INVISIBLE);
    }

    class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;

            Log.d(TAG, "Internal page changed url:" + url);

            // The null check keeps a null url from reaching equals.
            if (url!=null && url.equals(SHOW_CLOSE_BUTTON_REQ)) {
                showCloseButton();

                // Returning true stops the WebView from navigating to the prota URL, so the
                // current page stays on screen.
                result = true;
            }

            return result;
        }
    }
}
