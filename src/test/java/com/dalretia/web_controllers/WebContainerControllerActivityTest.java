/*
 * Tests two things the web container activity does itself. At launch it sets hub cookies built
 * from the stored device UUID. Back asks before quitting, and a cookie added during the session is
 * back after the cookie store is wiped and the app launched again. The second test shows that
 * gyroscope tilt reveals the sidebar opener, that tapping the opener slides the start drawer open,
 * and that the sensor listener is dropped on pause and added again on resume.
 */
package com.dalretia.web_controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.dalretia.AppTestBase;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebContainerControllerActivityTest extends AppTestBase {

    @Test
    public void backAsksToQuitAndProtaSpaceCookiesComeBackAtTheNextLaunch() {
        Util.setAppHasLaunchedOnce();
        launch();
        String uuid = Storage.loadCustomObject(Constants.DEVICE_UUID, String.class);
        String cookies = CookieManager.getInstance().getCookie("https://spacehub.example");
        assertTrue(cookies, cookies.contains("DID=" + uuid) && cookies.contains("__native=1")
                && cookies.contains("__pshost=spacehub.example"));
        // Added after launch, so it only survives if the app saves the hub cookies before or while
        // finishing.
        CookieManager.getInstance().setCookie("https://spacehub.example", "session=s3cr3t");

        activity.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_quit),
                ((TextView) quit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the activity to finish", activity::isFinishing);
        controller.pause().stop().destroy();
        controller = null;
        // Wiping the cookie manager, as a new process would start without it, leaves the app's own
        // restore as the only source at the next launch.
        CookieManager.getInstance().removeAllCookies(null); // as in a new process

        launch();
        assertTrue(CookieManager.getInstance().getCookie("https://spacehub.example").contains("session=s3cr3t"));
    }

    @Test
    public void tiltShowsTheSidebarOpenerWhoseTapOpensTheDrawer() {
        Util.setAppHasLaunchedOnce();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensors.addSensor(gyroscope);
        launch();
        View opener = activity.findViewById(R.id.cardView_webController_opener);

        // A y rotation of 10 stays below the threshold for showing the opener, and 30 crosses it.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[] {0, 10, 0}).build());
        assertEquals(View.GONE, opener.getVisibility());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[] {0, 30, 0}).build());
        assertEquals(View.VISIBLE, opener.getVisibility());

        opener.performClick();
        DrawerLayout drawer = activity.findViewById(R.id.activity_webController);
        waitUntil("the drawer to open", () -> {
            // Advances the drawer slide one step per poll without drawing the view.
            drawer.computeScroll(); // what each drawn frame does
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        controller.pause();
        assertFalse(shadowSensors.hasListener(activity));
        controller.resume();
        assertTrue(shadowSensors.hasListener(activity));
    }
}
