/*
 * Shows and hides the loading circle in the web container activity's layout, posting each
 * visibility change to the main thread so callers on any thread can use it.
 */
package com.dalretia.web_controllers.custom_view;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.dalretia.prota.R;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.web_controllers.WebContainerControllerActivity;

public class PProgressCircleBar {

    static PProgressCircleBar sharedInstance;

    /**
     * Captured once when the instance is built; the view lookup in initProgressBar depends on it.
     */
    Activity activity = WebContainerControllerActivity.getSharedInstance();
    private ProgressBar progressBarCircle;

    public static PProgressCircleBar getSharedInstance() {
        // A new instance is built whenever the shared activity differs from the captured one, so
        // the returned circle view belongs to the current activity.
        if(sharedInstance == null || sharedInstance.activity != WebContainerControllerActivity.getSharedInstance())
            sharedInstance = new PProgressCircleBar();
        return sharedInstance;
    }

    private PProgressCircleBar() {
        initProgressBar();
    }

    private void initProgressBar() {
        progressBarCircle = (ProgressBar) activity.findViewById(R.id.progressBar_webController_loadingCircle);
    }

    public void showLoadingCircle() {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                progressBarCircle.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoadingCircle() {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                progressBarCircle.setVisibility(View.GONE);
            }
        });
    }
}
