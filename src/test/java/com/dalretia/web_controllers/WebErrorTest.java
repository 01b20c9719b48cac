package com.dalretia.web_controllers;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalretia.AppTestBase;
import com.dalretia.prota.R;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.error_page.ErrorPage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebErrorTest extends AppTestBase {

    private PWebView webView;
    private ErrorPage errorPage;

    @Before
    public void launchApp() {
        Util.setAppHasLaunchedOnce();
        launch();
        webView = protaSpaceWebView();
        errorPage = activity.findViewById(R.id.view_webController_errorPage);
        webView.loadUrl("https://spacehub.example/apps");
    }

    @Test
    public void noInternetShowsTheErrorPageWhoseRecheckReloads() {
        receivedError("net::ERR_INTERNET_DISCONNECTED", "https://spacehub.example/apps");

        waitUntil("the error page", () -> errorPage.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.no_internet_template, errorImage());

        errorPage.findViewById(R.id.button_errorPage_recheck).performClick();

        assertEquals("https://spacehub.example", lastUrl(webView));
        assertEquals(View.GONE, errorPage.getVisibility());
    }

    @Test
    public void otherErrorsShowTheHostUnreachablePageReloadOrAreIgnored() {
        receivedError("net::ERR_CONNECTION_REFUSED", "prota://getDeviceInfo?__reqId=1");
        settle(200);
        assertEquals(View.GONE, errorPage.getVisibility());

        receivedError("net::ERR_TIMED_OUT", "https://spacehub.example/apps");
        waitUntil("the host-unreachable page", () -> errorPage.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.no_host_template, errorImage());

        // A name-resolution error while the error page is shown reloads the hub root and hides the
        // page.
        receivedError("net::ERR_NAME_NOT_RESOLVED", "https://spacehub.example/apps");
        waitUntil("the error page to hide", () -> errorPage.getVisibility() == View.GONE);
        assertEquals("https://spacehub.example", lastUrl(webView));

        receivedError("net::ERR_CONNECTION_REFUSED", "https://spacehub.example/apps");
        waitUntil("the host-unreachable page", () -> errorPage.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.no_host_template, errorImage());
        // On the host-unreachable page, recheck opens an external info page in a browser instead
        // of reloading.
        errorPage.findViewById(R.id.button_errorPage_recheck).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://info.vendor.example", browser.getDataString());
    }

    @Test
    public void onceProtaSpaceHasLoadedAnErrorReloadsItWithoutTheErrorPage() {
        Util.setLoadedProtaSpaceOnce(true);
        receivedError("net::ERR_CONNECTION_REFUSED", "https://spacehub.example/apps");
        settle(200);
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals("https://spacehub.example", lastUrl(webView));
    }

    private void receivedError(String description, String failingUrl) {
        // The cast picks the WebView shadow. The error code is the same in every call, so the
        // tests tell the cases apart only by description and failing URL.
        shadowOf((WebView) webView).getWebViewClient().onReceivedError(webView, -2, description, failingUrl);
    }

    private int errorImage() {
        ImageView background = errorPage.findViewById(R.id.imageView_errorPage_background);
        // Identifies the page by the drawable resource its background image was created from.
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }
}
