/*
 * Walks through AP-mode setup, from the network list to the end. The stubbed device reports three
 * networks; the user picks or types one, enters a password and presses Next. A Prota that joins
 * the network makes Prota Space load the node's first-time setup page if unconfigured, or the node
 * page if configured, and ApModeActivity closes. A failed join shows the fail screen. Networks the
 * user entered are stored with a base64-encoded SSID and their password, offered first on the next
 * visit, and kept to five, newest first.
 */
package com.dalretia.apmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApModeSetupTest extends ApModeTestBase {

    @Test
    public void aChosenNetworkPutsTheProtaOnItAndProtaSpaceOpensItsFirstTimeSetup() throws Exception {
        Stubs.device().setPresent(true);
        launch();
        // An unconfigured Prota first shows the guide, and its Next leads into AP mode.
        waitForScreen(NotConfigActivity.class).findViewById(R.id.NotconfigButtonNext).performClick();
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);

        RecyclerView list = waitForView(apMode, R.id.recyclerViewApmodeNetworkList);
        waitUntil("the device's networks", () -> list.getChildCount() == 3);
        // Each row shows the SSID, a lock that is hidden only for the stub's open network, and a
        // signal icon whose level differs per network.
        assertNetwork(list.getChildAt(0), "Home WiFi", View.VISIBLE, R.drawable.am_network_signal_3);
        assertNetwork(list.getChildAt(1), "Cafe Guest", View.INVISIBLE, R.drawable.am_network_signal_2);
        assertNetwork(list.getChildAt(2), "Office-5G", View.VISIBLE, R.drawable.am_network_signal_1);
        // Moving the first stub network to the end and refreshing must move Home WiFi from row 0
        // to row 2; ssidAt gives null until that row is laid out.
        Stubs.device().networks().add(Stubs.device().networks().remove(0));
        apMode.findViewById(R.id.buttonApmodeNetworkListRefresh).performClick();
        waitUntil("the refreshed list", () -> "Home WiFi".equals(ssidAt(list, 2)));

        // Picking a row fills the SSID field of the input screen with that network.
        list.getChildAt(2).performClick();
        TextView ssid = waitForView(apMode, R.id.editTextApModeNetworkInputNetSsid);
        waitUntil("the chosen network", () -> "Home WiFi".equals(ssid.getText().toString()));
        ((TextView) apMode.findViewById(R.id.editTextApModeNetworkInputNetPassword)).setText("prota1234");
        apMode.findViewById(R.id.buttonApModeNetworkInputNetNext).performClick();

        TextView connecting = waitForView(apMode, R.id.ApModeConnectingSsid);
        waitUntil("the connecting screen", () -> "Home WiFi".equals(connecting.getText().toString()));
        TextView progress = apMode.findViewById(R.id.ApModeConnectingProgressTextView);
        // Success shows as three things: Prota Space loads the first-time setup page with the node
        // id, the progress text reaches 100%, and ApModeActivity closes.
        waitUntil("Prota Space opens the node's first-time setup",
                () -> ("https://spacehub.example/ftl/#nid=" + NODE).equals(lastUrl(protaSpaceWebView())));
        waitUntil("the progress completes", () -> "100%".equals(progress.getText().toString()));
        waitUntilClosed(ApModeActivity.class);
    }

    @Test
    public void aFirstTimeSetupPageBeforeTheProtaIsOnTheNetworkLeavesTheSetupOpen() throws Exception {
        Stubs.device().setPresent(true);
        launch();
        waitForScreen(NotConfigActivity.class).findViewById(R.id.NotconfigButtonNext).performClick();
        waitForScreen(ApModeActivity.class);

        // Plays the page finishing the first-time setup url while the phone is still on the
        // device's own network; after three seconds and delivering any started screens, AP mode
        // must still be open.
        shadowOf(protaSpaceWebView()).getWebViewClient().onPageFinished(protaSpaceWebView(), "https://spacehub.example/ftl/#nid=" + NODE);
        settle(3000);
        deliverStartedActivities();
        assertNotNull(screen(ApModeActivity.class));
    }

    @Test
    public void theRememberedNetworkIsOfferedFirstAndPutsTheProtaOnItAlsoAfterARotation() throws Exception {
        List<Map<String, String>> remembered = new ArrayList<>();
        // Remembered networks are stored as a JSON list of maps, with the SSID base64-encoded and
        // the password as typed.
        remembered.add(network(Util.encodeBase64String("Home WiFi"), "prota1234"));
        Storage.setItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, Util.toJson(remembered));
        Stubs.device().setPresent(true);
        launch();
        waitForScreen(NotConfigActivity.class).findViewById(R.id.NotconfigButtonNext).performClick();
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);

        TextView ssid = waitForView(apMode, R.id.editTextApModeNetworkInputNetSsid);
        assertEquals("Home WiFi", ssid.getText().toString());
        assertEquals("prota1234", ((TextView) apMode.findViewById(R.id.editTextApModeNetworkInputNetPassword)).getText().toString());
        // Next is pressed on the recreated screen, so the remembered network must survive the
        // rotation for the join to happen.
        rotate(ApModeActivity.class).findViewById(R.id.buttonApModeNetworkInputNetNext).performClick();

        waitUntil("Prota Space opens the node's first-time setup",
                () -> ("https://spacehub.example/ftl/#nid=" + NODE).equals(lastUrl(protaSpaceWebView())));
        waitUntilClosed(ApModeActivity.class);
    }

    @Test
    public void aWrongPasswordShowsTheFailScreenAndTheNetworkIsOfferedFirstNextTime() throws Exception {
        List<Map<String, String>> remembered = new ArrayList<>();
        // Five remembered networks, Old 1 to Old 5; the first in the list is the one prefilled.
        for (int i = 1; i <= 5; i++) remembered.add(network(Util.encodeBase64String("Old " + i), "secret" + i));
        Storage.setItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, Util.toJson(remembered));
        Stubs.device().setPresent(true);
        launch();
        waitForScreen(NotConfigActivity.class).findViewById(R.id.NotconfigButtonNext).performClick();
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);

        TextView ssid = waitForView(apMode, R.id.editTextApModeNetworkInputNetSsid);
        TextView password = apMode.findViewById(R.id.editTextApModeNetworkInputNetPassword);
        assertEquals("Old 1", ssid.getText().toString());
        assertEquals("secret1", password.getText().toString());
        // Scan leaves the prefilled network for the device's list, in which row 2 is Office-5G.
        apMode.findViewById(R.id.buttonApModeNetworkInputNetScan).performClick();
        RecyclerView list = waitForView(apMode, R.id.recyclerViewApmodeNetworkList);
        waitUntil("the device's networks", () -> list.getChildCount() == 3);
        list.getChildAt(2).performClick();
        TextView chosen = waitForView(apMode, R.id.editTextApModeNetworkInputNetSsid);
        waitUntil("the chosen network", () -> "Office-5G".equals(chosen.getText().toString()));
        ((TextView) apMode.findViewById(R.id.editTextApModeNetworkInputNetPassword)).setText("office0000");
        // In the stub, joining Office-5G with this password fails, so the fail screen with its
        // try-again button follows.
        apMode.findViewById(R.id.buttonApModeNetworkInputNetNext).performClick();

        View tryAgain = waitForView(apMode, R.id.buttonApModeConnFailTry);
        List<Map<String, String>> nets = Util.fromJson(Storage.getItem(Constants.STORAGE_KEY_AP_MODE_NETWORKS, null), List.class);
        // The list stays at five. Office-5G goes to the front, Old 1 to Old 4 move to rows 1 to 4,
        // and Old 5 is dropped.
        assertEquals(5, nets.size());
        assertEquals(network(Util.encodeBase64String("Office-5G"), "office0000"), nets.get(0));
        assertEquals(network(Util.encodeBase64String("Old 4"), "secret4"), nets.get(4));

        Stubs.device().setPresent(false); // the phone went back to its usual Wi-Fi
        // Trying again while the device is gone shows the guide with its close button and clears
        // the connection flag.
        tryAgain.performClick();
        waitForView(apMode, R.id.buttonApModeGuideClose);
        waitUntil("the check finds no Prota", () -> !ApModeListener.isConnectedToProta());
        assertNotNull(apMode.findViewById(R.id.buttonApModeGuideClose));

        Stubs.device().setPresent(true);
        // With the device back, resuming returns to the input screen, which offers the failed
        // network first, together with its password.
        resume(ApModeActivity.class);
        TextView offered = waitForView(apMode, R.id.editTextApModeNetworkInputNetSsid);
        assertEquals("Office-5G", offered.getText().toString());
        assertEquals("office0000", ((TextView) apMode.findViewById(R.id.editTextApModeNetworkInputNetPassword)).getText().toString());
    }

    @Test
    public void anotherNetworkTypedInPutsAConfiguredProtaOnItAndProtaSpaceOpensTheNode() throws Exception {
        // Cafe Guest is one of the stub's networks, so a configured Prota joins it and Prota Space
        // opens the node page, not the first-time setup.
        typeOtherNetworkOnAConfiguredProta("Cafe Guest");

        waitUntil("Prota Space opens the node",
                () -> ("https://spacehub.example/#nid=" + NODE).equals(lastUrl(protaSpaceWebView())));
        waitUntilClosed(ApModeActivity.class);
    }

    @Test
    public void aTypedNetworkTheProtaDoesNotSeeEndsOnTheFailScreen() throws Exception {
        // Nowhere Net is not among the stub's networks, so the join fails.
        ApModeActivity apMode = typeOtherNetworkOnAConfiguredProta("Nowhere Net");

        waitForView(apMode, R.id.buttonApModeConnFailTry);
        // Lets a further second of queued work run after the fail screen appears, while the test
        // is still going.
        settle(1000);
    }

    /** A configured Prota in AP mode: "Other network", the SSID typed in (Next is enabled only then), Next. */
    private ApModeActivity typeOtherNetworkOnAConfiguredProta(String typedSsid) throws Exception {
        // A configured Prota skips the guide and opens AP mode directly.
        Stubs.device().setConfigured(true);
        Stubs.device().setPresent(true);
        launch();
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);

        // The Other network button leads to an input screen with an empty SSID.
        waitForView(apMode, R.id.buttonApmodeNetworkListOther).performClick();
        TextView ssid = waitForView(apMode, R.id.editTextApModeNetworkInputNetSsid);
        View next = apMode.findViewById(R.id.buttonApModeNetworkInputNetNext);
        assertFalse(next.isEnabled());
        ssid.setText(typedSsid);
        assertTrue(next.isEnabled());
        next.performClick();
        return apMode;
    }

    private static Map<String, String> network(String ssid, String password) {
        // Builds the map shape stored for a remembered network. Comparing it with a map read back
        // from JSON works because Map.equals compares entries, not map classes.
        Map<String, String> network = new HashMap<>();
        network.put("ssid", ssid);
        network.put("password", password);
        return network;
    }

    private static String ssidAt(RecyclerView list, int position) {
        View item = list.getChildAt(position);
        // Gives null when the list has not yet laid out a row at that position.
        return item == null ? null : ((TextView) item.findViewById(R.id.textViewNetworkListItemWifiSSID)).getText().toString();
    }

    private static void assertNetwork(View item, String ssid, int lockVisibility, int signal) {
        assertEquals(ssid, ((TextView) item.findViewById(R.id.textViewNetworkListItemWifiSSID)).getText().toString());
        assertEquals(lockVisibility, item.findViewById(R.id.imageViewNetworkListItemWifiLock).getVisibility());
        ImageView signalView = item.findViewById(R.id.imageViewNetworkListItemWifiSignal);
        // The shadow records the resource id the drawable was made from, which is how the signal
        // icon is identified.
        assertEquals(signal, shadowOf(signalView.getDrawable()).getCreatedFromResId());
    }
}
