package com.dalretia.nativeapi;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalretia.AppTestBase;
import com.dalretia.prota.R;
import com.dalretia.web_controllers.PWebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a Wi-Fi scan asks for the location permission and location, then answers the networks the platform found. */
public class ScanPermissionFlowTest extends AppTestBase {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceSeesNetworks() {
        // The three entries cover the cases asserted later: a WPA2 network on 2437 MHz (2.4 GHz
        // channel 6), an open network with only [ESS], and a WPA network on 5180 MHz (5 GHz
        // channel 36).
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                network("Home WiFi", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", 2437),
                network("Cafe Guest", "02:00:00:00:00:02", "[ESS]", 2412),
                network("Office-5G", "02:00:00:00:00:03", "[WPA-PSK-TKIP][ESS]", 5180)));
    }

    /**
     * The granted path: the request must first ask for exactly the fine location permission, and
     * the answer is awaited only after the system dialog grants it.
     */
    @Test
    public void scanAsksForThePermissionThenAnswersTheNetworks() {
        launch();

        send("prota://scan?__reqId=1");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{LOCATION}, request.requestedPermissions);
        systemAnswers(true);

        JsonObject answer = awaitAnswer("scan", 1);
        JsonArray networks = answer.getAsJsonArray("response");
        assertEquals(3, networks.size());
        // Every field of the reply is a string, including encrypted, frequency and signal; the
        // signal -50 is the level set in network, and mode is empty for these results.
        assertEquals(new JsonParser().parse("{\"ssid\":\"Home WiFi\",\"encrypted\":\"true\",\"encryptionType\":\"WPA2\","
                + "\"address\":\"02:00:00:00:00:01\",\"frequency\":\"2437\",\"mode\":\"\",\"signal\":\"-50\",\"channel\":\"6\"}"), networks.get(0));
        // A capabilities string of only [ESS] carries no security flag, so the open network is
        // answered as not encrypted with an empty encryption type.
        assertEquals("false", networks.get(1).getAsJsonObject().get("encrypted").getAsString());
        assertEquals("", networks.get(1).getAsJsonObject().get("encryptionType").getAsString());
        // [WPA-PSK-TKIP] is answered as WPA, and 5180 MHz gives channel 36.
        assertEquals("WPA", networks.get(2).getAsJsonObject().get("encryptionType").getAsString());
        assertEquals("36", networks.get(2).getAsJsonObject().get("channel").getAsString());
    }

    @Test
    public void refusalsAnswerErrorsAndTheSettingsCanStillGrant() {
        // With the rationale flag set, the app's own explanation dialog comes before any system
        // request, which is why the first two requests start with a click and not with
        // systemAnswers.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        launch();

        // rationale dialog: DENY
        send("prota://scan?__reqId=1");
        assertEquals(app.getString(R.string.native_permission_dialog_message), dialogMessage());
        // Denying at the explanation dialog yields the error without any system permission request
        // being answered.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("DENIED_LOCATION_PERMISSION", awaitError("scan", 1));

        // rationale dialog: ALLOW, then the system dialog is denied
        send("prota://scan?__reqId=2");
        click(DialogInterface.BUTTON_POSITIVE);
        systemAnswers(false);
        assertEquals("DENIED_LOCATION_PERMISSION", awaitError("scan", 2));

        // denied with "don't ask again": the never-ask dialog, CANCEL
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
        send("prota://scan?__reqId=3");
        systemAnswers(false);
        assertEquals(app.getString(R.string.native_location_permission_neverask_dialog_message), dialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("DISABLED_LOCATION_PERMISSION", awaitError("scan", 3));

        // never-ask dialog: TURN ON opens the app settings; granted there, the scan goes on when the app is back
        send("prota://scan?__reqId=4");
        systemAnswers(false);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app).grantPermissions(LOCATION);
        // Pausing and resuming the activity plays the return from the settings screen; request 4
        // stays pending until then.
        controller.pause().resume();
        assertEquals(3, awaitAnswer("scan", 4).getAsJsonArray("response").size());
    }

    @Test
    public void locationOffShowsTheGpsDialog() {
        // The permission is granted before launch so the scan passes the permission steps and
        // reaches the location check.
        shadowOf(app).grantPermissions(LOCATION);
        launch();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off here; later, enabling GPS alone is enough for the scan to go on
        // after the resume.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        send("prota://scan?__reqId=1");
        assertEquals(app.getString(R.string.native_gps_dialog_message), dialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("DISABLED_GPS", awaitError("scan", 1));

        send("prota://scan?__reqId=2");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        assertEquals(3, awaitAnswer("scan", 2).getAsJsonArray("response").size());
    }

    // --- the page, the user and the system, as the tests play them

    private void send(String protaUrl) {
        PWebView webView = protaSpaceWebView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, protaUrl);
    }

    /** The system permission dialog closes: the permission granted or denied. */
    private void systemAnswers(boolean grant) {
        // The result reuses the code and permissions of the last request so the activity can match
        // it to the pending scan; the results array has one entry, matching the single permission
        // asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application before the callback means any permission check made
        // inside onRequestPermissionsResult already sees it granted.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static String dialogMessage() {
        // Only the most recent dialog is read, and it must still be showing, so a dialog already
        // closed by an earlier click fails here instead of giving stale text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted to the main thread before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the answer to the request with that id is the last url the page got. */
    private JsonObject awaitAnswer(String method, int requestId) {
        waitUntil("the answer to " + method + " " + requestId, () -> {
            String url = lastUrl(protaSpaceWebView());
            // The id is matched with its surrounding quotes, so requestId 1 does not match a reply
            // for "11".
            return url.startsWith("javascript:Native.results('" + method + "'") && url.contains("\"requestId\":\"" + requestId + "\"");
        });
        String url = lastUrl(protaSpaceWebView());
        // The answer URL has the form javascript:Native.results('scan',{...}); cutting after the
        // first comma and dropping the last character leaves the JSON object, e.g.
        // results('scan',{"requestId":"1"}) gives {"requestId":"1"}, so the method name must not
        // contain a comma.
        return new JsonParser().parse(url.substring(url.indexOf(',') + 1, url.length() - 1)).getAsJsonObject();
    }

    private String awaitError(String method, int requestId) {
        JsonObject answer = awaitAnswer(method, requestId);
        // An error is an answer with isError true whose response is a plain string code such as
        // DENIED_LOCATION_PERMISSION.
        assertTrue(answer.get("isError").getAsBoolean());
        return answer.get("response").getAsString();
    }

    private static ScanResult network(String ssid, String bssid, String capabilities, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.frequency = frequency;
        // Every network gets the same level, which the reply reports as its signal.
        result.level = -50;
        return result;
    }
}
