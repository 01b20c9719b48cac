/*
 * Checks how node status flows into the app. The page stores a clipped node through setItem, and a
 * pause and resume makes the app pull that node's status, which is then expected both in storage
 * under PROTA_STATUS_STORAGE_KEY and in the AppStore's latest state. Later node events from the
 * Prota Space stub must update both copies, and the stored casHost and state decide where and
 * whether an app opens. storedStatus and appStatus read those two copies, each giving null when
 * the node is absent.
 */
package com.dalretia.prota_interaction;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalretia.AppTestBase;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.state_management.AppStore;
import com.dalretia.state_management.prota.ProtaState;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.protaapp.ProtaAppController;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProtaStatusTest extends AppTestBase {

    static final String LIVING_ROOM = "0123456789abcdef0123456789abcdef";
    static final String UNKNOWN = "00000000000000000000000000000000";

    @Test
    public void aNodeThePageClipsIsPulledKeptAndFollowsItsStateEvents() {
        launch();
        clipNodes(LIVING_ROOM);

        waitUntil("Living Room in the app state", () -> appStatus(LIVING_ROOM) != null);
        // The clip names the node Clipped, yet the stored displayName is Living Room, so the
        // stored record comes from the pulled status and not from the clip.
        Map<String, Object> stored = storedStatus(LIVING_ROOM);
        assertEquals("Living Room", stored.get("displayName"));
        assertEquals("ready", stored.get("state"));
        assertEquals("cas.spacehub.example", stored.get("casHost"));
        // The port comes back from storage as a Double, so the expected value is written 443.0 for
        // the boxed comparison to match.
        assertEquals(443.0, stored.get("port"));
        assertEquals("ready", appStatus(LIVING_ROOM).state);
        // Once the status requests are answered, the shared endpoint's result map is expected to
        // be empty.
        waitUntil("the answered requests forgotten", () -> PSEndpoint.getSharedInstance().endpointResults.isEmpty());

        Stubs.protaSpace().setNodeState(LIVING_ROOM, "offline");
        waitUntil("the state change", () -> "offline".equals(appStatus(LIVING_ROOM).state)
                && "offline".equals(storedStatus(LIVING_ROOM).get("state")));

        // an app on a node that is not ready opens Prota Space at that node instead
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prota://openapp?nodeId=" + LIVING_ROOM + "&appName=hello")));
        // The page URL must be the Space host with a _ query of any four word characters and the
        // node id in the fragment.
        waitUntil("Prota Space at the node", () -> lastUrl(protaSpaceWebView()).matches(
                "https://spacehub\\.example/\\?_=\\w{4}#nid=" + LIVING_ROOM));
        // Opening Prota Space at the node means no ProtaAppController is expected to exist.
        assertNull(controllerOf(ProtaAppController.class));
    }

    @Test
    public void anOpenedAppLoadsFromTheNodesCasHostAndTheSidebarFollowsARename() {
        Util.setAppHasLaunchedOnce();
        launch();
        clipNodes(LIVING_ROOM);
        waitUntil("Living Room's status", () -> storedStatus(LIVING_ROOM) != null);

        shadowOf(protaSpaceWebView()).getWebViewClient().shouldOverrideUrlLoading(protaSpaceWebView(),
                "prota://openApp?nodeId=" + LIVING_ROOM + "&appName=hello");
        // The app URL is the stored casHost followed by the node id and app name as path segments.
        assertEquals("https://cas.spacehub.example/" + LIVING_ROOM + "/hello/", controllerOf(ProtaAppController.class).getDefaultUrl());
        waitUntil("the sidebar item", () -> "Living Room".equals(sidebarDisplayName()));

        Map<String, Object> node = new HashMap<>();
        node.put("node_id", LIVING_ROOM);
        node.put("name", "Den");
        Stubs.protaSpace().pushEvent("node.changed", node);
        waitUntil("the rename", () -> "Den".equals(storedStatus(LIVING_ROOM).get("displayName")));
        DrawerLayout drawer = activity.findViewById(R.id.activity_webController);
        // The sidebar is read again only after the drawer is opened and closed without animation,
        // and the new name is expected after that.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        waitUntil("the new name in the sidebar", () -> "Den".equals(sidebarDisplayName()));
    }

    @Test
    public void anUnknownNodeIsNotKeptAndItsEventsLeaveTheOthersWorking() {
        launch();
        // UNKNOWN is clipped before the known node; the known node's status and events are
        // expected to keep working while nothing is kept for UNKNOWN.
        clipNodes(UNKNOWN, LIVING_ROOM);
        waitUntil("Living Room's status", () -> appStatus(LIVING_ROOM) != null);

        Stubs.protaSpace().setNodeState(UNKNOWN, "ready");
        Stubs.protaSpace().setNodeState(LIVING_ROOM, "offline");
        waitUntil("Living Room's state change", () -> "offline".equals(storedStatus(LIVING_ROOM).get("state")));
        assertNull(storedStatus(UNKNOWN));
        assertNull(appStatus(UNKNOWN));
    }

    /** The page clips the nodes into its storage; the app pulls their status when it resumes. */
    private void clipNodes(String... nodeIds) {
        for (String nodeId : nodeIds) {
            String clip = Uri.encode("{\"nodeId\":\"" + nodeId + "\",\"displayName\":\"Clipped\"}");
            // Each clip is stored under __clpr__ followed by the node id, with its JSON value
            // URL-encoded; every clip reuses request id 1.
            callNative(protaSpaceWebView(), "prota://setItem?key=__clpr__" + nodeId + "&value=" + clip + "&__reqId=1");
        }
        // The pull happens on resume, so all nodes are clipped first and one pause and resume
        // covers them all.
        controller.pause().resume();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> storedStatus(String nodeId) {
        // Loading with the raw Map.class gives the whole map keyed by node id, or null when
        // nothing is stored yet.
        Map<String, Map<String, Object>> stored = Storage.loadCustomObject(Constants.PROTA_STATUS_STORAGE_KEY, Map.class);
        return stored == null ? null : stored.get(nodeId);
    }

    private static ProtaStatus appStatus(String nodeId) {
        ProtaState state = AppStore.getInstance().getLatestAppState().getProtaStates().get(nodeId);
        return state == null ? null : state.protaStatus;
    }

    private String sidebarDisplayName() {
        RecyclerView items = activity.findViewById(R.id.recyclerView_sidebar_sidebarItems);
        // Only the first item is read; returning null while the list has no children keeps the
        // waitUntil conditions false instead of throwing.
        if (items.getChildCount() == 0) return null;
        return ((TextView) items.getChildAt(0).findViewById(R.id.textView_sidebarItem_displayName)).getText().toString();
    }
}
