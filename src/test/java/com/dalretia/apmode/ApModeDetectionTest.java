/*
 * Checks which AP-mode screen the app opens once the stubbed Prota device is present, and what
 * happens when the device goes away. A configured device leads straight to ApModeActivity with the
 * node id, sets the connection flag and stores a record for the node. An unconfigured device leads
 * to the NotConfigActivity guide instead. Losing the device closes that guide and sends Prota
 * Space back to its start address, while ApModeActivity stays open and switches to its
 * disconnected steps.
 */
package com.dalretia.apmode;

import android.widget.TextView;

import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApModeDetectionTest extends ApModeTestBase {

    @Test
    public void configuredProtaOpensApMode() throws Exception {
        Stubs.device().setConfigured(true);
        Stubs.device().setPresent(true);
        launch();

        ApModeActivity apMode = waitForScreen(ApModeActivity.class);
        assertEquals(NODE, apMode.getIntent().getStringExtra("protaId"));
        assertTrue(ApModeListener.isConnectedToProta());
        // The record is kept under the key prefix plus the node id, and its JSON must name the
        // same node_id; the substring check ignores its other fields.
        assertTrue(Storage.getItem("__clpr__::" + NODE, null).contains("\"node_id\":\"" + NODE + "\""));
        assertNull(screen(NotConfigActivity.class));
    }

    @Test
    public void unconfiguredProtaOpensTheNotConfiguredGuide() throws Exception {
        Stubs.device().setPresent(true);
        launch();

        assertNotNull(waitForScreen(NotConfigActivity.class));
        assertNull(screen(ApModeActivity.class));
    }

    @Test
    public void withoutTheDeviceTheNotConfiguredGuideClosesAndProtaSpaceReloads() throws Exception {
        Stubs.device().setPresent(true);
        launch();
        waitForScreen(NotConfigActivity.class);
        // The fragment carrying the node id makes the later reload visible as the url going back
        // to the bare start address.
        protaSpaceWebView().loadUrl("https://spacehub.example/#nid=" + NODE);

        Stubs.device().setPresent(false);
        // The device check runs again only when the screen resumes, so removing the device does
        // nothing visible until this call.
        resume(NotConfigActivity.class);

        waitUntilClosed(NotConfigActivity.class);
        waitUntil("Prota Space reloaded", () -> "https://spacehub.example".equals(lastUrl(protaSpaceWebView())));
        assertFalse(ApModeListener.isConnectedToProta());
        // the page asking now learns that no device is there
        assertTrue(callNative(protaSpaceWebView(), "prota://checkApMode?__reqId=1").contains("\"response\":\"\""));
    }

    @Test
    public void withoutTheDeviceApModeShowsItsDisconnectedScreenBeforeConfiguring() throws Exception {
        Stubs.device().setConfigured(true);
        Stubs.device().setPresent(true);
        launch();
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);
        // Waiting for the network list shows that AP mode was connected first, so the disconnected
        // screen below is a change and not where it started.
        waitForView(apMode, R.id.recyclerViewApmodeNetworkList);

        Stubs.device().setPresent(false);
        resume(ApModeActivity.class);

        TextView step1 = waitForView(apMode, R.id.ApModeDisconnStep1Text);
        assertEquals(apMode.getString(R.string.ap_mode_disconnected_step1), step1.getText().toString());
        assertNotNull(screen(ApModeActivity.class));
    }
}
