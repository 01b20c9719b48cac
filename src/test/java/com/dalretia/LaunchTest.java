/*
 * Checks what launching does depending on whether the app has run before. On the first run the
 * Prota Space page loads, the device gets an id and a token and is registered, and the guide page
 * opens with the sidebar drawer open. On a later run no other activity starts.
 */
package com.dalretia;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.sidebar.SidebarFragment;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.popup.InternalPageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchLoadsProtaSpaceRegistersTheDeviceAndOpensTheGuide() {
        launch();

        assertEquals("https://spacehub.example", lastUrl(protaSpaceWebView()));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_webController_sidebar) instanceof SidebarFragment);
        String uuid = Storage.loadCustomObject(Constants.DEVICE_UUID, String.class);
        assertNotNull(uuid);
        assertNotNull(Storage.loadCustomObject(Constants.KEY_MESSAGE_TOKEN, String.class));
        // Registration is awaited rather than asserted, as it may land at the Stubs Prota Space
        // after launch returns.
        waitUntil("register_device", () -> Stubs.protaSpace().registeredDevices().containsKey(uuid));

        // getNextStartedActivity removes what it returns, so this is the first activity the launch
        // started.
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InternalPageActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(Constants.GUIDE_PAGE_URL, guide.getStringExtra("request"));
        assertTrue(((DrawerLayout) activity.findViewById(R.id.activity_webController)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void laterLaunchShowsNoGuide() {
        Util.setAppHasLaunchedOnce();
        launch();

        // null means no activity was started at all since the test began.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
