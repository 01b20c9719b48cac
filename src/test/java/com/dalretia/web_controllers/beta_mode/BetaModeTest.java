/*
 * Tests device beta mode. A hub link with bk and uid query parameters asks to activate beta mode.
 * Confirming switches ProtaHost to the beta host, registers the key for this device's UUID with
 * the stub Prota Space, shows the sidebar's beta section and then a toast. The sidebar toggle
 * reverses all of this after a second confirmation. A refused key leaves the mode disabled, the
 * host unchanged and nothing stored, and the activation dialog still works after the activity is
 * recreated.
 */
package com.dalretia.web_controllers.beta_mode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dalretia.AppTestBase;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.ProtaHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BetaModeTest extends AppTestBase {

    @Test
    public void aBetaLinkActivatesTheBetaHostAndTheSidebarDeactivatesIt() {
        Util.setAppHasLaunchedOnce();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spacehub.example/?bk=beta-7f3a9c21&uid=tester01")));
        View betaSection = activity.findViewById(R.id.relativeLayout_sidebar_betaMode);
        // The beta section stays hidden until activation is confirmed.
        assertEquals(View.GONE, betaSection.getVisibility());

        confirm("Activate Device Beta Mode?");
        // The toast comes after the section is shown, so waiting for the toast makes the
        // visibility check that follows reliable.
        waitUntil("the toast, shown after the beta section", () -> "Beta Mode activated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, betaSection.getVisibility());
        assertEquals("pt.spacehub.example", ProtaHost.getHost());
        // The stub records keys per device UUID, and the UUID is read from storage.
        assertEquals("beta-7f3a9c21", Stubs.protaSpace().betaDevices().get(Storage.loadCustomObject(Constants.DEVICE_UUID, String.class)));

        activity.findViewById(R.id.button_sidebar_toggleBetaMode).performClick();
        confirm("Deactivate Beta Mode?");
        waitUntil("the toast, shown after the beta section hides", () -> "Beta Mode deactivated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, betaSection.getVisibility());
        assertEquals("spacehub.example", ProtaHost.getHost());
        assertTrue(Stubs.protaSpace().betaDevices().isEmpty());
    }

    @Test
    public void aRefusedBetaKeyLeavesTheModeOffAndSaysWhy() {
        Util.setAppHasLaunchedOnce();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spacehub.example/?bk=beta-wrong&uid=tester01")));

        confirm("Activate Device Beta Mode?");
        waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid beta key"));
        assertEquals(BetaModeHandler.DeviceBetaMode.Disable, BetaModeHandler.getSharedInstance().getDeviceBetaMode());
        assertEquals("spacehub.example", ProtaHost.getHost());
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout_sidebar_betaMode).getVisibility());
        // Nothing is stored under the beta config key when the server refuses.
        assertNull(Storage.loadCustomObject(Constants.BETA_MODE_STORAGE_CONFIG_KEY, Object.class));
    }

    @Test
    public void theDialogStillActivatesAfterTheScreenIsRecreated() {
        Util.setAppHasLaunchedOnce();
        launch();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spacehub.example/?bk=beta-7f3a9c21&uid=tester01")));
        waitForDialog("Activate Device Beta Mode?");

        // recreate returns a new activity instance, so the field is replaced to keep later lookups
        // on the live screen.
        activity = controller.recreate().get();
        confirm("Activate Device Beta Mode?");
        waitUntil("the toast", () -> "Beta Mode activated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pt.spacehub.example", ProtaHost.getHost());
    }

    private void confirm(String message) {
        waitForDialog(message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitForDialog(String message) {
        // The instanceof test comes first so the cast to the platform AlertDialog is valid; the
        // dialog must also be showing with exactly this message.
        waitUntil("the dialog " + message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
    }
}
