/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * WebContainerControllerActivity. onMessageReceived pulls the title and body, then hands building
 * the notification to ThreadHelper.runOnMain. Each notification gets a random ID, so a new message
 * adds a notification instead of replacing the last one.
 */
package com.dalretia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalretia.prota.R;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.web_controllers.WebContainerControllerActivity;

import java.util.Random;

public class PFirebaseMessagingService extends FirebaseMessagingService {

    String TAG = PFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String title = "";
        String message = "";

        // Messages without a notification payload still produce a notification, with empty title
        // and text.
        if( remoteMessage.getNotification() != null ) {

            if( remoteMessage.getNotification().getTitle() != null )
                title = remoteMessage.getNotification().getTitle();

            if( remoteMessage.getNotification().getBody() != null )
                message = remoteMessage.getNotification().getBody();
        }

        Log.e("notification", "received:" + remoteMessage.toString());

        final String finalTitle = title;
        final String finalMessage = message;

        // Copies into final locals so the anonymous block can capture them.
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run()
            {
                sendNotification(finalTitle, finalMessage);
            }
        });

    }


    private void sendNotification(String title, String body)
    {
        try {

            Intent intent = new Intent(this, WebContainerControllerActivity.class);

            // addParentStack adds the activity's declared parents, so pressing back from the
            // opened screen follows that hierarchy instead of leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(WebContainerControllerActivity.class);
            stackBuilder.addNextIntent(intent);
            // FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(getRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The vibrate pattern waits 1000 ms, then vibrates for 1000 ms, and the big-text style
            // shows the whole body when expanded.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon( R.drawable.icon_transparent )
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_transparent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[] { 1000, 1000 })
                    .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
                    .setDefaults( Notification.DEFAULT_ALL )
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pendingIntent);

            // setPriority is only called on Jelly Bean and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            }


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getRequestCode() is called again here, so the notification ID is drawn separately
            // from the pending intent's request code.
            notificationManager.notify(getRequestCode() /* ID of notification */, notificationBuilder.build());

        }catch(Exception e){
            // Any failure is logged and that message gets no notification.
            Log.e(TAG, "sendNotification error: cannot make notification" + e.getLocalizedMessage());
        }
    }

    /**
     * nextInt(900000) gives 0 to 899999, so the result runs from 100 to 900099.
     */
    private static int getRequestCode()
    {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }

}
