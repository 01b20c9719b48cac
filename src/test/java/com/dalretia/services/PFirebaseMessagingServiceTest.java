/*
 * Builds the messaging service with Robolectric, hands it one remote message, and expects a single
 * notification whose title and text are the message's two values and whose content intent opens
 * WebContainerControllerActivity.
 */
package com.dalretia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalretia.AppTestBase;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PFirebaseMessagingServiceTest extends AppTestBase {

    @Test
    public void pushPostsANotificationThatOpensTheApp() {
        PFirebaseMessagingService service = Robolectric.buildService(PFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage("Living Room", "Your Prota is ready"));

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The size check on the shadow notification manager passes only when exactly one
        // notification is posted.
        waitUntil("a notification", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Living Room", shadowOf(notification).getContentTitle());
        assertEquals("Your Prota is ready", shadowOf(notification).getContentText());
        // getSavedIntent gives the intent the pending intent was built from, so its component
        // names the activity a tap would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebContainerControllerActivity.class.getName(), opens.getComponent().getClassName());
    }
}
