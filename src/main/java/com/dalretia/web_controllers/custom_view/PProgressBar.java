/*
 * Wraps an inflated progress bar layout, forwarding each percentage to it, logging a
 * loading-started event once, on the first non-negative percent, and a loading-ended event on
 * every percent of 100 or more.
 */
package com.dalretia.web_controllers.custom_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;

public class PProgressBar extends LinearLayout {

    ProgressBar progressBar;

    /**
     * Cleared by the first non-negative update; a first update of 100 or more clears it before the
     * start check, so only the ended event is logged then.
     */
    private boolean isFistTime = true;

    public PProgressBar(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.pprogress_bar, this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_webController_offlineProgress);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void updatePercent(int percent) {
        if(percent >= 100) {
            isFistTime = false;
            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_APP_LOADING_ENDED, null);
        }

        if(percent >= 0) {
            if(isFistTime) {
                isFistTime = false;
                FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_APP_LOADING_STARTED, null);
            }
        }
        progressBar.setProgress(percent);
    }
}
