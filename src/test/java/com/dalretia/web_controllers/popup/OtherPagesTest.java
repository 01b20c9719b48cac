/*
 * Robolectric tests that drive the main Prota Space web view's client through
 * shouldOverrideUrlLoading and check what each kind of link does. A link either loads in place
 * (false), opens ExternalPageActivity or goes to the system browser through an ACTION_VIEW intent
 * (both true). The popup and guide activities are also checked for when they finish. Each test
 * first calls launch() from AppTestBase; the third test leaves out Util.setAppHasLaunchedOnce, and
 * launch then starts InternalPageActivity.
 */
package com.dalretia.web_controllers.popup;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dalretia.AppTestBase;
import com.dalretia.prota.R;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.PWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherPagesTest extends AppTestBase {

    @Test
    public void linkToAnotherHostOpensTheExternalPageOrTheBrowserAndAllowedHostsStay() {
        // Marks the app as launched before, so that launch does not start the guide that the third
        // test waits for.
        Util.setAppHasLaunchedOnce();
        launch();

        // True means the main web view does not load the link itself: the link goes to a new
        // ExternalPageActivity, which loads the same URL.
        assertTrue(navigate(protaSpaceWebView(), "https://news.other.example/today"));
        ExternalPageActivity page = started(ExternalPageActivity.class);
        assertEquals("https://news.other.example/today", lastUrl(page.findViewById(R.id.externalWebView)));
        assertTrue(navigate(protaSpaceWebView(), "https://myspacehub.example/"));
        ExternalPageActivity other = started(ExternalPageActivity.class);
        WebView otherView = other.findViewById(R.id.externalWebView);
        assertEquals("https://myspacehub.example/", lastUrl(otherView));
        // A page finishing on this host leaves the popup open, unlike the finish on a Prota Space
        // URL in the next test.
        shadowOf(otherView).getWebViewClient().onPageFinished(otherView, "https://myspacehub.example/");
        assertFalse(other.isFinishing());

        // With the _uom=browser query parameter the same link goes to the system browser instead:
        // an implicit ACTION_VIEW intent with no component, carrying the full URL.
        assertTrue(navigate(protaSpaceWebView(), "https://news.other.example/today?_uom=browser"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getComponent());
        assertEquals("https://news.other.example/today?_uom=browser", browser.getDataString());

        // False: this host loads in the main web view, and nothing is started.
        assertFalse(navigate(protaSpaceWebView(), "https://device.vendor.example/setup"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void protaSpaceAndBetaLinksStayAndAPopupBackOnProtaSpaceCloses() {
        Util.setAppHasLaunchedOnce();
        launch();

        // Account pages and links under the pt. subdomain load in place.
        assertFalse(navigate(protaSpaceWebView(), "https://spacehub.example/account/rooms?tab=2"));
        assertFalse(navigate(protaSpaceWebView(), "https://pt.spacehub.example/ftl/#nid=0123456789abcdef0123456789abcdef"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertTrue(navigate(protaSpaceWebView(), "https://login.other.example/"));
        ExternalPageActivity page = started(ExternalPageActivity.class);
        WebView popupView = page.findViewById(R.id.externalWebView);
        // The popup closes once its page finishes on a Prota Space URL, as after a login that
        // returns there.
        shadowOf(popupView).getWebViewClient().onPageFinished(popupView, "https://spacehub.example/?login=ok");
        assertTrue(page.isFinishing());
    }

    @Test
    public void guideShowsItsCloseButtonWhenAskedAndClosesOnBack() {
        launch();
        // The flags are read before the guide is fetched, so the comparison shows that starting it
        // left the application info flags unchanged.
        int appFlags = RuntimeEnvironment.getApplication().getApplicationInfo().flags;
        InternalPageActivity guide = started(InternalPageActivity.class);
        assertEquals(appFlags, RuntimeEnvironment.getApplication().getApplicationInfo().flags);
        View close = guide.findViewById(R.id.internalImageButton);
        assertEquals(View.INVISIBLE, close.getVisibility());

        WebView guideView = guide.findViewById(R.id.internalWebView);
        assertTrue(shadowOf(guideView).getWebViewClient().shouldOverrideUrlLoading(guideView, "prota://showCloseButton"));
        assertEquals(View.VISIBLE, close.getVisibility());

        guide.onBackPressed();
        assertTrue(guide.isFinishing());
    }

    private static boolean navigate(PWebView webView, String url) {
        // The cast makes shadowOf pick the WebView shadow; the result is the client's decision for
        // the URL.
        return shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
