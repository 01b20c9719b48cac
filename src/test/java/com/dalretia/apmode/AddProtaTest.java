/*
 * Walks the add-Prota screens opened from the sidebar's plus button: choosing a Prota type,
 * entering an email, entering or scanning a Wi-Fi network, and reaching the setup guide. It then
 * checks what happens when the phone comes back while on the Prota's Wi-Fi. Each test first sets
 * the phone's network state and the Stubs device flags. It drives views by clicking them and waits
 * for each next screen instead of assuming it is ready. Input errors are checked through the
 * latest alert dialog, and entries are checked both in Storage and as they are offered again.
 */
package com.dalretia.apmode;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddProtaTest extends ApModeTestBase {

    @Test
    public void thePlusButtonLeadsThroughProtaTypeEmailAndNetworkToTheGuide() {
        // The phone's current SSID is what the network screen later offers.
        phoneOnWifi("Home WiFi");
        launch();
        AddProtaActivity addProta = openAddProta();

        // The right-hand choice leads to the Prota Pi flow, as the type stored at the end shows.
        waitForView(addProta, R.id.ApModeSelProtaRightItem).performClick();
        TextView email = waitForView(addProta, R.id.editTextApModeEmailInput);
        email.setText("me@example");
        addProta.findViewById(R.id.buttonApModeEmailNext).performClick();
        assertDialog(addProta, R.string.ap_mode_email_error_desc);
        email.setText("me@example.com");
        addProta.findViewById(R.id.buttonApModeEmailNext).performClick();

        TextView ssid = waitForView(addProta, R.id.editTextApModeAddProtaNetSsid);
        assertEquals("Home WiFi", ssid.getText().toString());
        assertEquals("me@example.com", Storage.getItem(Constants.STORAGE_KEY_AP_MODE_EMAIL, null));
        // The email is also handed to the page through a javascript: url that writes it into the
        // page's localStorage.
        assertEquals("javascript:var __cacher = localStorage || window.localStorage || null; if (__cacher) { "
                + "__cacher.setItem(\"__config__::email_fr_native\", \"me@example.com\"); }", lastUrl(protaSpaceWebView()));
        View next = addProta.findViewById(R.id.buttonApModeAddProtaNetNext);
        ssid.setText("");
        assertFalse(next.isEnabled());
        // performClick runs the listener even on a disabled view, so the empty-SSID error dialog
        // can still be checked.
        next.performClick(); // what an accessibility click does on the disabled button
        assertDialog(addProta, R.string.ap_mode_add_prota_wifi_ssid_error);
        ssid.setText("Home WiFi");
        ((TextView) addProta.findViewById(R.id.editTextApModeAddProtaNetPassword)).setText("prota1234");
        next.performClick();

        TextView step1 = waitForView(addProta, R.id.ApModeGuideStep1Text);
        // On the Pi path the first guide line shows the step 2 text, which may appear only after
        // the screen does.
        waitUntil("the Prota Pi guide", () -> addProta.getString(R.string.ap_mode_guide_step2).equals(step1.getText().toString()));
        assertEquals(View.GONE, addProta.findViewById(R.id.ApModeGuideStep3Text).getVisibility());
        assertEquals(View.VISIBLE, addProta.findViewById(R.id.imageButtonApModeGuideBack).getVisibility());
        assertEquals(View.GONE, addProta.findViewById(R.id.buttonApModeGuideClose).getVisibility());
        assertEquals(Constants.AP_MODE_PROTA_TYPE_PI, Storage.getItem(Constants.STORAGE_KEY_AP_MODE_PROTA_TYPE, null));
    }

    @Test
    public void backStepsToTheFirstScreenAndClosesFromItAndTheChoicesAreOfferedAgain() {
        phoneOnWifi("Home WiFi");
        launch();
        AddProtaActivity addProta = openAddProta();
        waitForView(addProta, R.id.ApModeSelProtaLeftItem).performClick();
        TextView email = waitForView(addProta, R.id.editTextApModeEmailInput);
        email.setText("me@example.com");
        addProta.findViewById(R.id.buttonApModeEmailNext).performClick();
        ((TextView) waitForView(addProta, R.id.editTextApModeAddProtaNetPassword)).setText("prota1234");
        addProta.findViewById(R.id.buttonApModeAddProtaNetNext).performClick();
        waitForView(addProta, R.id.ApModeGuideStep1Text);

        // Each back press steps one screen back, from the guide through network and email to the
        // type choice, where the earlier choice shows in white; one more press closes the
        // activity.
        addProta.onBackPressed();
        waitForView(addProta, R.id.editTextApModeAddProtaNetSsid);
        addProta.onBackPressed();
        waitForView(addProta, R.id.editTextApModeEmailInput);
        addProta.onBackPressed();
        TextView protaS = waitForView(addProta, R.id.ApModeSelProtaLeftItemUpper);
        waitUntil("Prota S chosen", () -> protaS.getCurrentTextColor() == Color.WHITE);
        addProta.onBackPressed();
        waitUntilClosed(AddProtaActivity.class);

        // Reopening offers the email, SSID and password entered before.
        AddProtaActivity again = openAddProta();
        waitForView(again, R.id.ApModeSelProtaLeftItem).performClick();
        TextView offeredEmail = waitForView(again, R.id.editTextApModeEmailInput);
        assertEquals("me@example.com", offeredEmail.getText().toString());
        again.findViewById(R.id.buttonApModeEmailNext).performClick();
        TextView ssid = waitForView(again, R.id.editTextApModeAddProtaNetSsid);
        assertEquals("Home WiFi", ssid.getText().toString());
        assertEquals("prota1234", ((TextView) again.findViewById(R.id.editTextApModeAddProtaNetPassword)).getText().toString());
    }

    @Test
    public void afterARotationTheStepsGoOnAndBackStillStepsBack() {
        phoneOnWifi("Home WiFi");
        launch();
        waitForView(openAddProta(), R.id.ApModeSelProtaLeftItem).performClick();
        // The remaining steps run on the activity that rotate returns.
        AddProtaActivity rotated = rotate(AddProtaActivity.class);
        ((TextView) waitForView(rotated, R.id.editTextApModeEmailInput)).setText("me@example.com");
        rotated.findViewById(R.id.buttonApModeEmailNext).performClick();
        assertEquals("Home WiFi", ((TextView) waitForView(rotated, R.id.editTextApModeAddProtaNetSsid)).getText().toString());
        rotated.onBackPressed();
        waitForView(rotated, R.id.editTextApModeEmailInput);
    }

    @Test
    public void withoutWifiTheLastNetworkIsOfferedScanListsTheDevicesNetworksAndBackReturnsToTheInput() throws Exception {
        // Without phoneOnWifi there is no current SSID, so the saved networks list supplies the
        // offer; its SSID is stored base64-encoded and shown decoded.
        Map<String, String> last = new HashMap<>();
        last.put("ssid", Util.encodeBase64String("Office-5G"));
        last.put("password", "office5678");
        Storage.setItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, Util.toJson(Collections.singletonList(last)));
        launch();
        AddProtaActivity addProta = openAddProta();
        waitForView(addProta, R.id.ApModeSelProtaLeftItem).performClick();
        ((TextView) waitForView(addProta, R.id.editTextApModeEmailInput)).setText("me@example.com");
        addProta.findViewById(R.id.buttonApModeEmailNext).performClick();

        TextView ssid = waitForView(addProta, R.id.editTextApModeAddProtaNetSsid);
        assertEquals("Office-5G", ssid.getText().toString());
        assertEquals("office5678", ((TextView) addProta.findViewById(R.id.editTextApModeAddProtaNetPassword)).getText().toString());
        View scan = addProta.findViewById(R.id.buttonApModeAddProtaNetScan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        Stubs.device().setPresent(true); // the phone is on the Prota's Wi-Fi
        scan.performClick();
        RecyclerView list = waitForView(addProta, R.id.recyclerViewApmodeNetworkList);
        // The list fills in after the scan, so the test waits for the three rows of the device's
        // networks.
        waitUntil("the device's networks", () -> list.getChildCount() == 3);
        // Back leaves the list, and the SSID field still holds the saved network.
        addProta.onBackPressed();
        assertEquals("Office-5G", ((TextView) waitForView(addProta, R.id.editTextApModeAddProtaNetSsid)).getText().toString());
    }

    @Test
    public void aConfiguredProtaReachedFromTheGuideOpensItsLocalPage() throws Exception {
        // A configured device makes the return from the guide open the local page instead of the
        // setup flow tested next.
        Stubs.device().setConfigured(true);
        launch();
        walkToTheGuide();

        Stubs.device().setPresent(true); // the user joined the Prota's Wi-Fi and comes back
        // Resuming AddProtaActivity after the device became present is what starts the check.
        resume(AddProtaActivity.class);

        waitUntil("the Prota's local page", () -> Constants.PROTA_LOCAL_URL.equals(lastUrl(protaSpaceWebView())));
        waitUntilClosed(AddProtaActivity.class);
        assertNull(screen(ApModeActivity.class));
    }

    @Test
    public void anUnconfiguredProtaReachedFromTheGuideIsPutOnTheNetworkJustEntered() throws Exception {
        launch();
        walkToTheGuide();

        Stubs.device().setPresent(true);
        resume(AddProtaActivity.class);

        // With an unconfigured device the resume hands over to ApModeActivity, which connects it
        // to the network typed during the walk.
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);
        waitUntilClosed(AddProtaActivity.class);
        TextView connecting = waitForView(apMode, R.id.ApModeConnectingSsid);
        waitUntil("connecting to the network entered", () -> "Home WiFi".equals(connecting.getText().toString()));
        waitUntil("Prota Space opens the node's first-time setup",
                () -> ("https://spacehub.example/ftl/#nid=" + NODE).equals(lastUrl(protaSpaceWebView())));
        // The saved last network is cleared once the setup page is reached.
        assertNull(Storage.getItem(Constants.STORAGE_KEY_ADD_NEW_PROTA_LAST_NETWORK, null));
    }

    /**
     * Takes the left choice (Prota S), a valid email and a network, and stops once the guide
     * shows.
     */
    private void walkToTheGuide() {
        AddProtaActivity addProta = openAddProta();
        waitForView(addProta, R.id.ApModeSelProtaLeftItem).performClick();
        ((TextView) waitForView(addProta, R.id.editTextApModeEmailInput)).setText("me@example.com");
        addProta.findViewById(R.id.buttonApModeEmailNext).performClick();
        ((TextView) waitForView(addProta, R.id.editTextApModeAddProtaNetSsid)).setText("Home WiFi");
        ((TextView) addProta.findViewById(R.id.editTextApModeAddProtaNetPassword)).setText("prota1234");
        addProta.findViewById(R.id.buttonApModeAddProtaNetNext).performClick();
        waitForView(addProta, R.id.ApModeGuideStep1Text);
    }

    private AddProtaActivity openAddProta() {
        // activity is the main screen from launch, so launch must run first.
        activity.findViewById(R.id.imageButton_sidebar_plus).performClick();
        return waitForScreen(AddProtaActivity.class);
    }

    private void assertDialog(AddProtaActivity addProta, int message) {
        // Uses the most recently shown alert dialog, so call it right after the click that should
        // raise it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(addProta.getString(message), shadowOf(dialog).getMessage().toString());
        // The positive button closes the dialog, and the test waits for that before going on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog closed", () -> !dialog.isShowing());
    }

    private static void phoneOnWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi NetworkInfo becomes the active network and a WifiInfo with the given
        // SSID the connection, so the app sees the phone on that Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
