package com.dalretia.state_management;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.dalretia.AppTestBase;
import com.dalretia.sidebar.SidebarFragment;
import com.dalretia.sidebar.SidebarItem;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.dalretia.web_controllers.protaapp.ProtaAppController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class DeepLinkTest extends AppTestBase {

    static final String NODE = "0123456789abcdef0123456789abcdef";

    @Test
    public void aProtaSpaceLinkLaunchesTheAppAndLoadsThere() {
        // Marked as launched before, so this launch is not treated as the first one.
        Util.setAppHasLaunchedOnce();
        String url = "https://spacehub.example/#nid=" + NODE;
        launch(link(url));

        waitUntil("the link loaded", () -> url.equals(lastUrl(protaSpaceWebView())));
    }

    @Test
    public void aWidgetLinkToTheRunningAppOpensThatApp() {
        launchKnowingTheNode(NODE);

        controller.newIntent(link("prota://openapp?nodeId=" + NODE + "&appName=hello"));
        waitUntil("the app opened", () -> controllerOf(ProtaAppController.class) != null);
        ProtaAppController app = controllerOf(ProtaAppController.class);
        // The app key joins the node id and the app name with a slash, and the sidebar uses the
        // same key for its first item.
        assertEquals(NODE + "/hello", app.getAppKey());
        assertEquals(View.VISIBLE, app.getVisibility());
        List<SidebarItem> items = SidebarFragment.getSharedInstance().getSidebarController().getAllItems();
        assertEquals(NODE + "/hello", items.get(0).getAppKey());
        // String.valueOf turns a missing URL into "null" before the first load, so startsWith does
        // not throw while polling.
        waitUntil("the app loaded", () -> String.valueOf(lastUrl(app.getWebView())).startsWith("https://cas.spacehub.example/" + NODE + "/hello/"));
    }

    /** The VIEW intent Android makes for a link, sent to the activity its intent filters name. */
    private static Intent link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Adds the BROWSABLE category, which links from a browser carry, so only filters that
        // accept such links match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity takes " + url, target);
        assertEquals(WebContainerControllerActivity.class.getName(), target.activityInfo.name);
        // The intent is made explicit once the filter is proven to match, so it starts the
        // resolved activity directly.
        return intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
    }
}
