package com.dalretia.web_controllers.protaapp;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretia.AppTestBase;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;
import com.dalretia.third_party_libs.io.IOUtils;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenAppTest extends AppTestBase {

    /**
     * Node id used in every openApp link and every CAS path below.
     */
    static final String NODE = "0123456789abcdef0123456789abcdef";
    /**
     * Address the app's web view ends on once opening is done; each test waits for it.
     */
    static final String APP_URL = "https://cas.spacehub.example/" + NODE + "/hello/";
    /**
     * The files a first open downloads exactly once each, as the loops over this array assert.
     */
    static final String[] FILES = {"index.html", "app.js", "style.css", "logo.png"};

    @Test
    public void firstOpenDownloadsTheFilesThenShowsTheAppFromTheCacheAndASecondOpenDownloadsNothing() throws Exception {
        launchKnowingTheNode(NODE);
        ProtaAppController app = open("hello");

        WebView webView = app.getWebView();
        TextView progress = app.findViewById(R.id.textView_webController_progress);
        final List<String> percents = new ArrayList<>();
        final View optimizing = app.findViewById(R.id.textView_webController_optimizing);
        // Only texts set while the optimizing label is visible are kept, so the list holds just
        // the progress of the file download.
        progress.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (optimizing.getVisibility() == View.VISIBLE) percents.add(s.toString());
            }
        });
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("Hello", ((TextView) app.findViewById(R.id.textView_webController_appName)).getText().toString());

        waitUntil("the app url", () -> APP_URL.equals(lastUrl(webView)));
        // Four files give steps of 25%: after the first, second and third files the label reads
        // 25%, 50% and 75%, and no other value is recorded while the label is visible.
        assertEquals(Arrays.asList("25%", "50%", "75%"), percents);
        assertEquals(View.VISIBLE, webView.getVisibility());
        for (String file : FILES) assertEquals(file, 1, casRequests(file));

        assertCached(webView, APP_URL, "text/html", "index.html");
        assertCached(webView, APP_URL + "style.css", "text/css", "style.css");
        assertCached(webView, APP_URL + "logo.png", "image/png", "logo.png");

        // After the relaunch the manifest is fetched again (two requests in all), but no listed
        // file is, because the stored copies are still current.
        relaunch();
        ProtaAppController again = open("hello");
        waitUntil("the app url after the relaunch", () -> APP_URL.equals(lastUrl(again.getWebView())));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_webController_loadingCircle).getVisibility());
        assertEquals(2, casRequests("manifest.json"));
        for (String file : FILES) assertEquals(file, 1, casRequests(file));
    }

    @Test
    public void aChangedTotalHashDownloadsTheNewlyListedFiles() throws Exception {
        launchKnowingTheNode(NODE);
        ProtaAppController app = open("hello");
        waitUntil("the app url", () -> APP_URL.equals(lastUrl(app.getWebView())));

        // The total hash in the manifest is swapped for another value and extra.js is put first in
        // its cache list. The new file is written to the server before the relaunch, so the reopen
        // finds the manifest changed.
        String manifest = new String(Files.readAllBytes(casFile("manifest.json").toPath()), StandardCharsets.UTF_8)
                .replace("7701d8234b438400e313c9075c98d0f6", "887802694bc8665eb37a7fdac18b7517")
                .replace("\"cache\": [", "\"cache\": [{\"file\": \"extra.js\", \"hash\": \"1\"},");
        Stubs.protaSpace().writeCasFile(NODE, "hello", "extra.js", "var extra = 1;".getBytes(StandardCharsets.UTF_8));
        Stubs.protaSpace().writeCasFile(NODE, "hello", "manifest.json", manifest.getBytes(StandardCharsets.UTF_8));

        relaunch();
        ProtaAppController again = open("hello");
        waitUntil("the app url after the relaunch", () -> APP_URL.equals(lastUrl(again.getWebView())));
        // The newly listed file is fetched once and then served from the cache with the JavaScript
        // MIME type.
        assertEquals(1, casRequests("extra.js"));
        assertCached(again.getWebView(), APP_URL + "extra.js", "application/javascript", "extra.js");
    }

    @Test
    public void withoutNetworkTheErrorViewShowsAndRetryDownloadsOnceItIsBack() {
        launchKnowingTheNode(NODE);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the real network info is kept so
        // it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);

        ProtaAppController app = open("hello");
        View retry = app.findViewById(R.id.imageButton_webController_issue);
        waitUntil("the error view", () -> retry.getVisibility() == View.VISIBLE);
        TextView issue = app.findViewById(R.id.textView_webController_issue);
        ImageView image = app.findViewById(R.id.imageView_webController_appImage);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.opti_error_no_internet), issue.getText().toString());
        assertEquals(R.drawable.icon_not_connect_internet,
                shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals(View.VISIBLE, app.findViewById(R.id.imageButton_webController_skip).getVisibility());
        assertEquals(View.INVISIBLE, app.getWebView().getVisibility());
        // Without a network not even the manifest is requested.
        assertEquals(0, casRequests("manifest.json"));

        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        waitUntil("the app url", () -> APP_URL.equals(lastUrl(app.getWebView())));
        for (String file : FILES) assertEquals(file, 1, casRequests(file));
    }

    @Test
    public void aRetryIsNotEndedByTheTimeoutOfTheDownloadBeforeIt() {
        launchKnowingTheNode(NODE);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Starting time for the idleFor call below.
        long opened = SystemClock.uptimeMillis();
        ProtaAppController app = open("hello");
        View retry = app.findViewById(R.id.imageButton_webController_issue);
        waitUntil("the error view", () -> retry.getVisibility() == View.VISIBLE);

        // Moves the main looper on to 34000 ms after the open. The 2 s idled after the retry then
        // cross the first download's timeout while the retry is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 34000 - SystemClock.uptimeMillis()));
        shadowOf(cm).setActiveNetworkInfo(network);
        // The count is taken before the retry: if it is unchanged at the end, the old download's
        // timeout logged nothing while the retry ran.
        int timeouts = timeoutErrors();
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the first download's timeout
        waitUntil("the app url", () -> APP_URL.equals(lastUrl(app.getWebView())));
        assertEquals(timeouts, timeoutErrors());
    }

    /**
     * Counts logged events whose error parameter equals PROX_ERROR_TIMEOUT. Events logged earlier
     * in the process stay in the list, so callers compare two counts instead of expecting a fixed
     * number.
     */
    private static int timeoutErrors() {
        int count = 0;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            if (Constants.PROX_ERROR_TIMEOUT.equals(event.params.getString(Constants.FIREBASE_EVENT_PARAM_ERROR))) count++;
        }
        return count;
    }

    @Test
    public void anOpenAppLinkWithAUrlKeepsItsFingerPrintToken() {
        launchKnowingTheNode(NODE);
        String url = APP_URL + "?lang=en&ft=token42";
        // Uri.encode keeps the app URL's own ? and & from splitting the openApp query.
        shadowOf(protaSpaceWebView()).getWebViewClient().shouldOverrideUrlLoading(protaSpaceWebView(),
                "prota://openApp?nodeId=" + NODE + "&appName=hello&url=" + Uri.encode(url));
        waitUntil("the app url", () -> url.equals(lastUrl(controllerOf(ProtaAppController.class).getWebView())));
        // The ft parameter of the given URL is stored as the node's fingerprint token.
        assertEquals("token42", Util.getFingerPrintToken(NODE));
    }

    @Test
    public void aListedFileTheHostCannotServeShowsTheErrorAndRetryOpensTheAppOnceItIsServed() throws Exception {
        // The manifest lists extra.js before the server has that file, so the first open fails
        // with the download-incomplete message.
        String manifest = new String(Files.readAllBytes(casFile("manifest.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"cache\": [", "\"cache\": [{\"file\": \"extra.js\", \"hash\": \"1\"},");
        Stubs.protaSpace().writeCasFile(NODE, "hello", "manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
        launchKnowingTheNode(NODE);

        ProtaAppController app = open("hello");
        View retry = app.findViewById(R.id.imageButton_webController_issue);
        waitUntil("the error view", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.opti_error_download_fail_to_complete),
                ((TextView) app.findViewById(R.id.textView_webController_issue)).getText().toString());

        Stubs.protaSpace().writeCasFile(NODE, "hello", "extra.js", "var extra = 1;".getBytes(StandardCharsets.UTF_8));
        retry.performClick();
        waitUntil("the app url", () -> APP_URL.equals(lastUrl(app.getWebView())));
        // Two requests: the one that failed and the one made by the retry. Each of the other files
        // was still fetched only once, so the retry downloaded only the missing file.
        assertEquals(2, casRequests("extra.js"));
        for (String file : FILES) assertEquals(file, 1, casRequests(file));
    }

    @Test
    public void anUnreadableManifestLoadsTheAppAnywayAndSkipShowsIt() throws Exception {
        // An HTML body served in place of the JSON manifest.
        Stubs.protaSpace().writeCasFile(NODE, "hello", "manifest.json", "<html>Not found</html>".getBytes(StandardCharsets.UTF_8));
        launchKnowingTheNode(NODE);

        ProtaAppController app = open("hello");
        waitUntil("the app url", () -> APP_URL.equals(lastUrl(app.getWebView())));
        TextView issue = app.findViewById(R.id.textView_webController_issue);
        // The app URL is loaded, but the web view stays hidden behind the fail-to-optimize message
        // until the user taps skip.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.opti_error_fail_optimize), issue.getText().toString());
        assertEquals(View.INVISIBLE, app.getWebView().getVisibility());

        app.findViewById(R.id.imageButton_webController_skip).performClick();
        assertEquals(View.VISIBLE, app.getWebView().getVisibility());
        // With no readable manifest, no listed file was downloaded.
        assertEquals(0, casRequests("index.html"));
    }

    @Test
    public void appsOnTheSkipListOpenWithoutTheCacheAndTheNinthAppEvictsTheEldestThatIsNotTheHomescreen() {
        launchKnowingTheNode(NODE);
        ProtaAppController homescreen = open("homescreen");
        ProtaAppController volumio = open("volumio");
        // volumio loads straight from the CAS URL, is shown at once, and its manifest is never
        // requested.
        assertEquals("https://cas.spacehub.example/" + NODE + "/volumio/", lastUrl(volumio.getWebView()));
        assertEquals(View.VISIBLE, volumio.getWebView().getVisibility());
        assertEquals(0, Stubs.protaSpace().requestCount("/" + NODE + "/volumio/manifest.json"));
        ProtaAppController transmission = open("transmission");
        // The loop opens apps app4 to app(MAX_SIZE + 1), which is MAX_SIZE - 2 apps. With the
        // three above that makes MAX_SIZE + 1 open apps, and no web view has been destroyed yet.
        for (int i = 4; i <= Constants.MULTI_WEBVIEW_MAX_SIZE + 1; i++) open("app" + i);
        assertFalse(shadowOf(volumio.getWebView()).wasDestroyCalled());

        open("one-more");
        // The next open destroys volumio's web view: homescreen is older but is kept, and
        // transmission, opened after volumio, stays too.
        assertTrue(shadowOf(volumio.getWebView()).wasDestroyCalled());
        assertFalse(shadowOf(homescreen.getWebView()).wasDestroyCalled());
        assertFalse(shadowOf(transmission.getWebView()).wasDestroyCalled());
    }

    /** The Prota Space page asks to open an app. */
    private ProtaAppController open(String appName) {
        WebView page = protaSpaceWebView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "prota://openApp?nodeId=" + NODE + "&appName=" + appName);
        return controllerOf(ProtaAppController.class);
    }

    /** The user leaves the app and starts it again; what the app stored stays. */
    private void relaunch() {
        // Runs pause, stop and destroy in that order so the old activity is fully torn down before
        // launch makes a new one.
        controller.pause().stop().destroy();
        launch();
    }

    private static int casRequests(String file) {
        // The stub server counts requests by path, which is /NODE/hello/ followed by the file name
        // for the hello app.
        return Stubs.protaSpace().requestCount("/" + NODE + "/hello/" + file);
    }

    private static File casFile(String file) {
        return new File(Stubs.protaSpace().casDir(), NODE + "/hello/" + file);
    }

    /** The app shows itself once the last file is stored, so each file is served from the cache at once. */
    private void assertCached(WebView webView, String url, String mimeType, String file) throws Exception {
        // The response comes from the client's interception, and its bytes are compared with the
        // copy the server holds.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        assertEquals(mimeType, response.getMimeType());
        assertArrayEquals(Files.readAllBytes(casFile(file).toPath()), IOUtils.toByteArray(response.getData()));
    }
}
