package com.dalretia.nativeapi.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.web_controllers.WebContainerControllerActivity;

import org.json.JSONObject;

public class NotificationComponent extends NativeComponent {
    private static final String TAG = "NotificationComponent";

    AlarmManager mAlarmManager;
    Intent notiIntent;
    PendingIntent alarmIntent;
    long sumTime = 0;

    @Native
    public void notify(Uri myUri) {
        String strIdent = myUri.getQueryParameter("ident");
        if(strIdent == null || strIdent.equals(""))
        {
            errorSend(myUri, "Empty parameters");
            return;
        }

        int nIdent = 0;
        try {
            nIdent = Integer.parseInt(strIdent);
        } catch (NumberFormatException nfe) {
            errorSend(myUri, " Parameter problems");
            return;
        }

        String strTitle = myUri.getQueryParameter("title");
        if(strTitle == null || strTitle.equals("")){
            errorSend(myUri, "Empty parameters");
            return;
        }

        String strText = myUri.getQueryParameter("text");
        if(strText == null || strText.equals("")){
            errorSend(myUri, "Empty parameters");
            return;
        }

        String strOption = myUri.getQueryParameter("options");
        if( strOption == null || strOption.equals("")) {
            errorSend(myUri, "Empty parameters");
            return;
        }

        try {
            alarmNotificationSend(nIdent, strTitle, strText, strOption);
        } catch (Exception e) {
            e.printStackTrace();
            errorSend(myUri, " Parameter problems");
        }
    }

    @Native
    public boolean stopNotification(Uri myUri) {
        String strIdent = myUri.getQueryParameter("ident");
        if(strIdent == null || strIdent.equals(""))
        {
            errorSend(myUri, "Empty parameters");
            return true;
        }

        int nIdent = 0;
        try{
            nIdent = Integer.parseInt(strIdent);

        } catch (NumberFormatException nfe) {
            errorSend(myUri, " Parameter problems");
            return true;
        }

        cancelAlarm(nIdent);

        return true;
    }

    private void alarmNotificationSend(int ident, String title, String text, String options) throws Exception {
        JSONObject jsonObject = new JSONObject(options);
        String every = jsonObject.getString("every");
        String at = jsonObject.getString("at");
        String badge = jsonObject.getString("badge");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(text);

        notiIntent = new Intent(ctx, NotificationAlarmReceiver.class);

        notiIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, ident);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addNextIntent(new Intent(ctx, WebContainerControllerActivity.class));
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification noti = builder.build();
        noti.defaults |= Notification.DEFAULT_SOUND;
        notiIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION, noti);

        long atValue = Long.parseLong(at);

        long everyValue=0;
        if(every.equals("second"))
            everyValue = 1000;
        else if(every.equals("minute"))
            everyValue = AlarmManager.INTERVAL_FIFTEEN_MINUTES/15;
        else if(every.equals("hour"))
            everyValue = AlarmManager.INTERVAL_FIFTEEN_MINUTES*4;
        else if(every.equals("day"))
            everyValue = AlarmManager.INTERVAL_DAY;
        else if(every.equals("week"))
            everyValue = AlarmManager.INTERVAL_DAY * 7;
        else if(every.equals("month"))
            everyValue = AlarmManager.INTERVAL_DAY * 28;
        else if(every.equals("year"))
            everyValue = AlarmManager.INTERVAL_DAY * 364;

        alarmIntent = PendingIntent.getBroadcast(ctx, ident, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        mAlarmManager.set(AlarmManager.RTC_WAKEUP, atValue, alarmIntent);
        if(everyValue > 0)
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atValue, everyValue, alarmIntent);
    }

    private void cancelAlarm(int ident) {
        notiIntent = new Intent(ctx, NotificationAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(ctx, ident, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(alarmIntent);
    }
}
