/*
 * Loads the URL from the "request" intent extra in the WebView that PopupPageActivity sets up,
 * with JavaScript, DOM and database storage, caching and multiple windows enabled. Its
 * WebViewClient watches navigation and closes the popup through closeOverlay in two cases: a link
 * with the prota scheme, or a finished page whose host is the Prota host or a subdomain of it. A
 * page can therefore hand control back to the app by navigating to either kind of address.
 * super.onCreate must run first because it sets the layout and fills the webview field.
 */
package com.dalretia.web_controllers.popup;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalretia.utility.Constants;

public class ExternalPageActivity extends PopupPageActivity {
    private static final String TAG = "ExternalPageActivity";

    CustomWebViewClient webviewClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String request = getIntent().getStringExtra("request");

        webview.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The app cache is kept in the app's own cache directory, set two lines below.
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        String appCachePath = getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webviewClient = new CustomWebViewClient();
        webview.setWebViewClient(webviewClient);

        webview.loadUrl(request);
    }


    /**
     * Returning false from shouldOverrideUrlLoading lets the WebView load the URL itself, so a
     * prota link closes the activity and does not block the load.
     */
    private class CustomWebViewClient extends WebViewClient {
        String currentUrl = null;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "URL :" + url);
            
            currentUrl = url;

            final Uri myUri = Uri.parse(url);

            // Only the lowercase scheme "prota" matches, because the comparison is an exact
            // equals.
            if (myUri.getScheme().equals("prota"))
                closeOverlay(null);

            currentUrl = url;

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            final Uri myUri = Uri.parse(url);
            final String myUriHost = myUri.getHost();

            // The leading dot in the suffix test means that, if PROTA_HOST were a.b, the hosts a.b
            // and x.a.b close the popup while xa.b does not.
            if (myUriHost!=null && (myUriHost.equals(Constants.PROTA_HOST) || myUriHost.endsWith("." + Constants.PROTA_HOST))) {
                closeOverlay(null);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the popup stays open and shows the WebView's own error
            // content.
            Log.d(TAG, "loading webview error: " + description + " failingUrl: " + failingUrl);
        }
    }
}
