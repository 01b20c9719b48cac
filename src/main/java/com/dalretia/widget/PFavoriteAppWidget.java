package com.dalretia.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalretia.prota.R;
import com.dalretia.utility.Constants;
import com.dalretia.utility.FileHelper;
import com.dalretia.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Implementation of App Widget functionality.
 */
public class PFavoriteAppWidget extends AppWidgetProvider {
	/**
	 * Caps the number of visible slots. Each view-id list below is filled with exactly four ids,
	 * so a value above four would read past their ends.
	 */
	int threshold = 4;
	String TAG = PFavoriteAppWidget.class.getSimpleName();

	int [] appWidgetIds= null;
	List<Integer> appImageIds = new ArrayList<Integer>();
	List<Integer> appBackgroundIds = new ArrayList<Integer>();
	List<Integer> appLblIds = new ArrayList<Integer>();
	List<String> favoriteApps = new ArrayList<String>();
	List<Integer> accessTimeApps = new ArrayList<>();
	List<Integer> layoutApps = new ArrayList<>();

	RemoteViews remoteViews = null;
	AppWidgetManager appWidgetManager = null;
	Context context = null ;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context ;
		// A single RemoteViews is shared by all ids in this update, so every widget instance shows
		// the same content.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		this.appWidgetManager =appWidgetManager;
		this.appWidgetIds = appWidgetIds;
		// setupAllFavoriteApps does not use the id it is given; each pass rebuilds the same shared
		// view, and one commit after the loop applies it.
		for (int i = 0; i < appWidgetIds.length; i++) {
			setupAllFavoriteApps(appWidgetIds[i]);
		}
		commitUpdate();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// a new provider instance handles each broadcast, so the state set in onUpdate is not available here
		if (remoteViews == null) {
			this.context = context;
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			this.appWidgetManager = appWidgetManager;
			// With fresh state, only the widget whose options changed is updated by commitUpdate.
			this.appWidgetIds = new int[] { appWidgetId };
		}
		setupAllFavoriteApps(appWidgetId);
		commitUpdate();
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	private void setupAllFavoriteApps(int appWidgetId) {

		appImageIds = new ArrayList<Integer>();
		appLblIds = new ArrayList<Integer>();
		appBackgroundIds = new ArrayList<Integer>();
		favoriteApps = new ArrayList<String>();

		appImageIds.add(R.id.button_widget_app1);
		appImageIds.add(R.id.button_widget_app2);
		appImageIds.add(R.id.button_widget_app3);
		appImageIds.add(R.id.button_widget_app4);

		appLblIds.add(R.id.label_widget_app1);
		appLblIds.add(R.id.label_widget_app2);
		appLblIds.add(R.id.label_widget_app3);
		appLblIds.add(R.id.label_widget_app4);

		appBackgroundIds.add(R.id.bg_widget_app1);
		appBackgroundIds.add(R.id.bg_widget_app2);
		appBackgroundIds.add(R.id.bg_widget_app3);
		appBackgroundIds.add(R.id.bg_widget_app4);

		layoutApps.add(R.id.layout_widget_app1);
		layoutApps.add(R.id.layout_widget_app2);
		layoutApps.add(R.id.layout_widget_app3);
		layoutApps.add(R.id.layout_widget_app4);

		accessTimeApps.add(R.id.label_widget_app_time1);
		accessTimeApps.add(R.id.label_widget_app_time2);
		accessTimeApps.add(R.id.label_widget_app_time3);
		accessTimeApps.add(R.id.label_widget_app_time4);

		// Each stored element is cast to String. A null result leaves favoriteApps empty, which
		// leads to the empty-label branch.
		List<Object> objectsInfo = FileHelper.loadObjectFromStorage(Constants.FILE_SIDEBAR_SHARE);

		if (objectsInfo != null) {
			for (Object appInfo : objectsInfo) {
				favoriteApps.add((String) appInfo);

			}
		}

		// Hides every icon and label first, so slots that are no longer filled do not keep content
		// from an earlier update.
		for (int k = 0; k < threshold; k++) {
			remoteViews.setViewVisibility(appImageIds.get(k), View.GONE);
			remoteViews.setViewVisibility(appLblIds.get(k), View.GONE);
		}

		for (int i = 0; i < appWidgetIds.length; i++) {
			int totalSize = 0;
			// totalSize is the smaller of the list size and threshold. For example, 6 saved apps
			// fill 4 slots and 2 saved apps fill 2.
			if ((favoriteApps.size() > threshold))
				totalSize = threshold;
			else
				totalSize = favoriteApps.size();

			if (totalSize == 0) {
				remoteViews.setViewVisibility(R.id.label_widget_empty, View.VISIBLE); // show empty label when there are no apps shared
				remoteViews.setViewVisibility(R.id.layout_widget_apps, View.GONE); // hide the apps layout
			} else {
				remoteViews.setViewVisibility(R.id.label_widget_empty, View.GONE);
				remoteViews.setViewVisibility(R.id.layout_widget_apps, View.VISIBLE);
			}

			for (int k = 0; k < threshold; k++) {
				// INVISIBLE rather than GONE keeps the unused slots' space, so the filled slots
				// stay in their positions.
				remoteViews.setViewVisibility(layoutApps.get(k), View.INVISIBLE); // hide all the apps layout
			}

			// Slot j shows favoriteApps entry j, keeping the stored order.
			for (int j = 0; j < totalSize; j++) {
				setupProtaApp(appImageIds.get(j), appLblIds.get(j), appBackgroundIds.get(j), accessTimeApps.get(j), favoriteApps.get(j)); // setup the apps and access time
				remoteViews.setViewVisibility(layoutApps.get(j), View.VISIBLE); // show only the apps layout shared
				remoteViews.setViewVisibility(appImageIds.get(j), View.VISIBLE);
				remoteViews.setViewVisibility(appLblIds.get(j), View.VISIBLE);
				remoteViews.setViewVisibility(appBackgroundIds.get(j), View.VISIBLE);
				remoteViews.setViewVisibility(accessTimeApps.get(j), View.VISIBLE);
			}
		}
	}

	void commitUpdate() {
		// Sends the complete view to every id held in appWidgetIds.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupProtaApp(Integer appIdImage, Integer appIdLabel, Integer appIdBackground,Integer accessedTimeId, String appInfo) {
		// For a null entry the slot's text, image and click target stay unset, but the caller
		// still makes it visible.
		if (appInfo == null)
			return;
		// appInfo format: nodeId/appName/displayName/accessTime
		String comp[] = appInfo.split("/");
		if (comp.length >= 4) {

			String nodeId = comp[0];
			String appName = comp[1];
			String displayName = comp[2];
			String accessTimeStr = comp[3];
			// A non-numeric fourth part throws NumberFormatException.
			long accessTime = Long.parseLong(accessTimeStr);
			String elapsedTime = String.valueOf(DateUtils.getRelativeDateTimeString(context, accessTime,
					DateUtils.SECOND_IN_MILLIS, DateUtils.YEAR_IN_MILLIS, 1));

			remoteViews.setTextViewText(appIdLabel, displayName);
			remoteViews.setTextViewText(accessedTimeId, elapsedTime);

			// getIdentifier returns 0 when no drawable matches the derived name.
			int imageResAppName = context.getResources().getIdentifier(Util.getImageNameForAppName(appName), "drawable", context.getPackageName());
			Log.d(TAG,"onUpdate - imageres: "+imageResAppName);

			remoteViews.setImageViewResource(appIdImage, imageResAppName);
			// The background color resource is looked up by the raw appName, and default_color is
			// used when no match is found.
			int colorResAppName = context.getResources().getIdentifier(appName, "color", context.getPackageName());
			if (colorResAppName == 0)
				colorResAppName = context.getResources().getIdentifier("default_color", "color", context.getPackageName());

			remoteViews.setImageViewResource(appIdBackground, colorResAppName);
			// nodeId and appName are concatenated into the query without encoding.
			Uri uri = Uri.parse("prota://openapp?nodeId=" + nodeId + "&appName=" + appName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			// All slots use request code 0. Their PendingIntents still stay distinct because the
			// intents differ in their data URI, which Intent.filterEquals compares.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(appIdImage, pendingIntent);
			remoteViews.setOnClickPendingIntent(appIdLabel, pendingIntent);
			remoteViews.setOnClickPendingIntent(appIdBackground, pendingIntent);

		}
	}

}
