/*
 * Displays a three-step instruction screen whose top image and bold step text cycle on a timer,
 * and hands off to the AP mode flow when the next button is pressed. onCreate registers the
 * activity as the static shared instance, then decodes six 200x200 bitmaps on a background task,
 * one front and one back image per step. When that task ends, whether or not decoding succeeded,
 * the step timer starts on the main thread if the activity is still running. Lifecycle callbacks
 * keep the flags read through isVisible and isRunning, log open and close events, and notify a
 * static listener on every resume.
 */
package com.dalretia.apmode;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalretia.GlideApp;
import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.AsyncGentleman;
import com.dalretia.utility.Constants;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.web_controllers.WebContainerControllerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class NotConfigActivity extends AppCompatActivity {
    public interface OnNotConfigActivityEventListener {
        void onActivityResumed ();
    }
    /**
     * Static, so one listener is shared by all instances and survives activity recreation;
     * onResume calls it when it is non-null.
     */
    private static OnNotConfigActivityEventListener callback;
    /**
     * Points at the most recently created instance; cleared in onDestroy or by a finish intent.
     */
    private static NotConfigActivity sharedInstance;
    /**
     * True between onResume and onPause.
     */
    private boolean isAcitivityVisible = false;
    /**
     * True from onCreate until onDestroy or a finish intent. It is checked before the step timer
     * starts after image loading.
     */
    private boolean isAcitivityRunning = false;
    private Button nextButton;
    private ImageView topImageView;
    /**
     * Non-null only while the cycle runs; startStepTimer relies on this to avoid creating a second
     * timer.
     */
    private Timer stepTimer;
    /**
     * Front and back bitmaps for the three steps. The background task writes them and
     * handleStepTimer reads them on the main thread. Any that failed to load stay null.
     */
    private Bitmap step1TopImageGlide;
    private Bitmap step1BackImageGlide;
    private Bitmap step2TopImageGlide;
    private Bitmap step2BackImageGlide;
    private Bitmap step3TopImageGlide;
    private Bitmap step3BackImageGlide;

    private TextView step1NumberView;
    private TextView step1TextView;
    private TextView step2NumberView;
    private TextView step2TextView;
    private TextView step3NumberView;
    private TextView step3TextView;

    /**
     * Step to show on the next tick, always 1, 2 or 3.
     */
    private int stepNumber = 1;

    public static NotConfigActivity getSharedInstance () {
        return sharedInstance;
    }

    public static void setEventListener (OnNotConfigActivityEventListener newCallback) {
        callback = newCallback;
    }

    public NotConfigActivity() {
    }

    public boolean isVisible () {
        return isAcitivityVisible;
    }

    public boolean isRunning () {
        return isAcitivityRunning;
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_NOT_CONFIG_VIEW_OPEN, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_AP_MODE_NOT_CONFIG_VIEW_CLOSE, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_config);
        sharedInstance = this;
        isAcitivityRunning = true;

        nextButton = (Button) findViewById(R.id.NotconfigButtonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNext();
            }
        });

        topImageView = (ImageView)findViewById(R.id.NotConfigTopImage);
        step1NumberView = (TextView) findViewById(R.id.NotconfigStep1Number);
        step1TextView = (TextView) findViewById(R.id.NotconfigStep1Text);
        step2NumberView = (TextView) findViewById(R.id.NotconfigStep2Number);
        step2TextView = (TextView) findViewById(R.id.NotconfigStep2Text);
        step3NumberView = (TextView) findViewById(R.id.NotconfigStep3Number);
        step3TextView = (TextView) findViewById(R.id.NotconfigStep3Text);
        // Decode resource to bitmap
        AsyncGentleman asyncGentleman = new AsyncGentleman("image");
        // Glide's into(width, height).get() blocks until the bitmap is decoded, so all six loads
        // run inside this background callable. If one load throws, the remaining loads are skipped
        // and their fields stay null.
        asyncGentleman.addCallable(new AsyncGentleman.CodeBlockExecution() {
            @Override
            public Object call() throws Exception {
                try {
                    int imageSize = 200;
                    try {
                        step1TopImageGlide = Glide.with(NotConfigActivity.this).asBitmap().load(R.drawable.am_not_config_slide_front_1).into(imageSize, imageSize).get();
                        step1BackImageGlide = GlideApp.with(NotConfigActivity.this).asBitmap().load(R.drawable.am_not_config_slide_back_1).into(imageSize, imageSize).get();

                        step2TopImageGlide = Glide.with(NotConfigActivity.this).asBitmap().load(R.drawable.am_not_config_slide_front_2).into(imageSize, imageSize).get();
                        step2BackImageGlide = GlideApp.with(NotConfigActivity.this).asBitmap().load(R.drawable.am_not_config_slide_back_2).into(imageSize, imageSize).get();

                        step3TopImageGlide = Glide.with(NotConfigActivity.this).asBitmap().load(R.drawable.am_not_config_slide_front_3).into(imageSize, imageSize).get();
                        step3BackImageGlide = GlideApp.with(NotConfigActivity.this).asBitmap().load(R.drawable.am_not_config_slide_back_3).into(imageSize, imageSize).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } finally {
                    // Runs in finally, so the step cycle starts even when decoding failed;
                    // handleStepTimer then skips steps whose bitmaps are missing. The
                    // isAcitivityRunning check keeps a timer from starting if the activity was
                    // destroyed while the images loaded.
                    ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
                        @Override
                        public void run() {
                            if (isAcitivityRunning) {
                                startStepTimer();
                            }
                        }
                    });
                }
                return null;
            }
        }, false, null, null);
    }

    /**
     * Delegates to the shared WebContainerControllerActivity, passing the prota id last recorded
     * by ApModeListener.
     */
    private void onNext () {
        WebContainerControllerActivity.getSharedInstance().showApModeActivity(ApModeListener.sharedInstance().lastProtaId, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAcitivityVisible = true;
        if (callback != null) {
            callback.onActivityResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAcitivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAcitivityRunning = false;
        // Clears the shared reference only if it still points here, so a newer instance that was
        // created before this one is destroyed stays registered.
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        // Cancels the timer so its thread stops posting step changes for this activity.
        stopStepTimer();
    }

    /**
     * An intent whose boolean extra finish is true clears the flags and the shared reference at
     * once, before onDestroy runs, and finishes the activity. Other intents are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getBooleanExtra("finish", false)) {
            isAcitivityVisible = false;
            isAcitivityRunning = false;
            sharedInstance = null;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        //하드웨어 backbutton 차단
    }

    /**
     * Timer tasks run on the Timer's own thread, so each tick posts handleStepTimer to the main
     * looper. The task fires at once and then every 7000 ms, and each post is delayed by 2000 ms,
     * so the steps change at about 2 s, 9 s and 16 s after the start.
     */
    private void startStepTimer () {
        if (stepTimer == null) {
            stepTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleStepTimer();
                        }
                    }, 2000);
                }
            };
            stepTimer.schedule(task, 0l, 7000l);
        }
    }

    /**
     * Works when no timer exists, and always leaves stepTimer null so startStepTimer can create a
     * new one.
     */
    private void stopStepTimer () {
        if (stepTimer != null) {
            stepTimer.cancel();
        }
        stepTimer = null;
    }

    /**
     * Shows the current step's front bitmap as the image and its back bitmap as the view
     * background, then bolds only that step's number and text. If either bitmap for the step is
     * null, the display stays as it is. The counter advances in every case and wraps from 3 back
     * to 1, so the steps run 1, 2, 3, 1 and so on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleStepTimer () {
        Bitmap topImage = null;
        Bitmap backImage = null;
        try {
            switch (stepNumber) {
                case 1:
                    topImage = step1TopImageGlide;
                    backImage = step1BackImageGlide;
                    break;
                case 2:
                    topImage = step2TopImageGlide;
                    backImage = step2BackImageGlide;
                    break;
                case 3:
                    topImage = step3TopImageGlide;
                    backImage = step3BackImageGlide;
                    break;
            }
        } catch (Exception e) {
            Log.w("NotConfigActivity", "Failed to change view of not config activity. " + e.getMessage());
        }
        if (topImage != null && backImage != null) {
            try {
                topImageView.setImageBitmap(topImage);
                // setBackground needs API 16 (Jelly Bean), so older versions fall back to
                // setBackgroundDrawable.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    topImageView.setBackgroundDrawable(new BitmapDrawable(getResources(), backImage));
                } else {
                    topImageView.setBackground(new BitmapDrawable(getResources(), backImage));
                }
                // Clears all three steps first, so only the current step is bold after the update.
                releaseAllBoldFont();
                setBoldFont (stepNumber);
            } catch (Exception e) {
                Log.w("NotConfigActivity", "Failed to change view of not config activity. " + e.getMessage());
            }
        }
        stepNumber++;
        if (stepNumber > 3) {
            stepNumber = 1;
        }
    }

    private void setBoldFont (int stepNumber) {
        switch (stepNumber) {
            case 1:
                step1NumberView.setTypeface(null, Typeface.BOLD);
                step1TextView.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
                step2NumberView.setTypeface(null, Typeface.BOLD);
                step2TextView.setTypeface(null, Typeface.BOLD);
                break;
            case 3:
                step3NumberView.setTypeface(null, Typeface.BOLD);
                step3TextView.setTypeface(null, Typeface.BOLD);
                break;
        }
    }

    private void releaseBoldFont (int stepNumber) {
        switch (stepNumber) {
            case 1:
                step1NumberView.setTypeface(null, Typeface.NORMAL);
                step1TextView.setTypeface(null, Typeface.NORMAL);
                break;
            case 2:
                step2NumberView.setTypeface(null, Typeface.NORMAL);
                step2TextView.setTypeface(null, Typeface.NORMAL);
                break;
            case 3:
                step3NumberView.setTypeface(null, Typeface.NORMAL);
                step3TextView.setTypeface(null, Typeface.NORMAL);
                break;
        }
    }

    private void releaseAllBoldFont () {
        releaseBoldFont(1);
        releaseBoldFont(2);
        releaseBoldFont(3);
    }
}
