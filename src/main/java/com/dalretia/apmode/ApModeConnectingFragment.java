/*
 * Drives the connecting screen. start() takes the SSID and device type from a map and shows the
 * SSID. For the Pi type it shows only the progress panel; for any other type it shows a three-step
 * guide whose steps are highlighted in turn. A step Timer moves the focus every ten seconds, and
 * for each step a second Timer blinks that step's LED and the device LED between two colors. Code
 * on the Timer threads only posts view changes to the main looper. Callers move the bar with
 * updateProgress, and stop() or onDestroy resets it and cancels both timers.
 */
package com.dalretia.apmode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretia.prota.R;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ApModeConnectingFragment extends Fragment {
    private static String TAG = "ApModeConnectingFragment";

    // Progress
    private int currentProgress;
    /**
     * Inclusive bounds of the random stopping point used when progress reaches 100 before a
     * connection is confirmed.
     */
    private static int PROGRESS_END_MIN = 95;
    private static int PROGRESS_END_MAX = 99;
    private Random randomNumberGen = new Random();

    // Step and Led
    private int currentLedIndex;
    private int currentStepIndex;
    private static int STEP_LIMIT = 3;                      // Total step count is 3
    private static int STEP_INTERVAL = 10000;               // Each step stays 10s
    private static long[] LED_BLINK_INTERVALS = {300, 1500, 1500};       // Blinking interval per step (ms)
    /**
     * Row i holds the two alternating LED colors for step i+1. It is filled in onCreateView once
     * the drawables are loaded.
     */
    private static Drawable[][] stepColors = {};
    private Drawable ledBackgroundBlue;
    private Drawable ledBackgroundGreen;
    private Drawable ledBackgroundRed;
    /**
     * Non-null while the step cycle runs; startLedTimer reads it to decide whether to blink at
     * all.
     */
    private Timer stepTimer;
    private Timer ledTimer;

    // View
    private View parentView;
    private View progressLayout;
    private View guideLayout;
    private View protaLedView;
    private TextView ssidTextView;
    private TextView progressTextView;
    private ProgressBar progressBar;
    private View step1LedView;
    private TextView step1TitleTextView;
    private TextView step1DescTextView;
    private View step2LedView;
    private TextView step2TitleTextView;
    private TextView step2DescTextView;
    private View step3LedView;
    private TextView step3TitleTextView;
    private TextView step3DescTextView;

    private String ssid;
    private String selectedProtaType;

    public ApModeConnectingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_connecting, container, false);
        ssidTextView = (TextView) parentView.findViewById(R.id.ApModeConnectingSsid);
        progressLayout = parentView.findViewById(R.id.ApModeConnectingProgressLayout);
        guideLayout = parentView.findViewById(R.id.ApModeConnectingGuideLayout);
        progressTextView = (TextView) parentView.findViewById(R.id.ApModeConnectingProgressTextView);
        progressBar = (ProgressBar) parentView.findViewById(R.id.ApModeConnectingProgressBar);
        step1LedView = parentView.findViewById(R.id.ApModeConnectingGuideStep1LedView);
        step1TitleTextView = (TextView) parentView.findViewById(R.id.  ApModeConnectingGuideStep1Title);
        step1DescTextView = (TextView) parentView.findViewById(R.id.ApModeConnectingGuideStep1Desc);
        step2LedView = parentView.findViewById(R.id.ApModeConnectingGuideStep2LedView);
        step2TitleTextView = (TextView) parentView.findViewById(R.id.  ApModeConnectingGuideStep2Title);
        step2DescTextView = (TextView) parentView.findViewById(R.id.ApModeConnectingGuideStep2Desc);
        step3LedView = parentView.findViewById(R.id.ApModeConnectingGuideStep3LedView);
        step3TitleTextView = (TextView) parentView.findViewById(R.id.  ApModeConnectingGuideStep3Title);
        step3DescTextView = (TextView) parentView.findViewById(R.id.ApModeConnectingGuideStep3Desc);
        protaLedView = parentView.findViewById(R.id.ApModeConnectingGuideProtaLedView);

        ledBackgroundBlue = ContextCompat.getDrawable(getActivity(), R.drawable.round_border_filled_blue);
        ledBackgroundGreen = ContextCompat.getDrawable(getActivity(), R.drawable.round_border_filled_green);
        ledBackgroundRed = ContextCompat.getDrawable(getActivity(), R.drawable.round_border_filled_red);

        // Row order matches step order: step 1 red/blue, step 2 green/blue, step 3 red/blue. The
        // first color of a row shows on the LED timer's first tick.
        stepColors = new Drawable[][] {
                {ledBackgroundRed, ledBackgroundBlue},
                {ledBackgroundGreen, ledBackgroundBlue},
                {ledBackgroundRed, ledBackgroundBlue}
        };

        // Renders with whatever ssid and type are already stored; start() calls updateView again
        // when new values arrive.
        updateView();

        return parentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets progress to 1 and cancels both timers so that no Timer thread keeps posting to a
        // destroyed view.
        stop();
    }

    /**
     * Only a map holding "ssid" replaces the stored SSID and type and resets progress to 1. A null
     * map, or one without that key, just re-renders the old values. In every case updateView
     * restarts the step cycle from step 1 for a non-Pi type.
     */
    public void start(HashMap<String, Object> context) {
        if(context != null && context.containsKey("ssid")) {
            ssid = (String) context.get("ssid");
            selectedProtaType = (String) context.get("selectedProtaType");
            updateProgress(1, false);
        }
        updateView();
    }

    public void stop() {
        // Progress goes back to 1 before the timers stop, so the next start shows a fresh bar.
        updateProgress(1, false);
        stopAllTimers();
    }

    /**
     * A 100 reported while not connected is held back. nextInt(5) + 95 gives 95 to 99, for example
     * 97, and if the current value is below that the bar shows 97 instead of 100. If the current
     * value is already at or above the drawn number, the 100 passes through unchanged. A 100 with
     * isConnected true always shows.
     */
    public void updateProgress(int progress, boolean isConnected) {
        if(progress == 100 && !isConnected) {
            int randEndProgressNum = randomNumberGen.nextInt(PROGRESS_END_MAX - PROGRESS_END_MIN + 1) + PROGRESS_END_MIN;
            if(currentProgress < randEndProgressNum) {
                progress = randEndProgressNum;
            }
        }
        updateProgressView(progress);
        // Saved so that the next 100 is compared against the last value shown.
        currentProgress = progress;
    }

    private void updateProgressView(final int progress) {
        // Posting lets callers on any thread move the bar. The catch covers calls made before
        // onCreateView has assigned the views.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    progressTextView.setText(String.format("%d%%", progress));
                    progressBar.setProgress(progress);
                } catch (Exception e) {
                    Log.d(TAG, "Failed to update progress view. Error: " + e.getMessage());
                }
            }
        });
    }

    private void updateView() {
        // Skips rendering while the fragment is not attached; the stored values are used on the
        // next call.
        if(isAdded()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (ssidTextView != null) {
                        // The stored ssid goes through Util.decodeBase64String before display. The
                        // null check covers a call made before the view is inflated.
                        ssidTextView.setText(Util.decodeBase64String(ssid));
                    }
                    showGuide();
                }
            });
        }
    }

    private void showGuide() {
        // Only the Pi type gets the progress-only layout; a null type or any other type falls
        // through to the step guide.
        if(selectedProtaType != null && selectedProtaType.equals(Constants.AP_MODE_PROTA_TYPE_PI)) {
            showProtaPiGuide();
        } else {
            showProtaSGuide();
        }
    }

    private void showProtaSGuide() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                guideLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
                // Passing 0 clears the two alignment rules that the Pi layout sets, so switching
                // back to this type restores the normal placement.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                progressLayout.setLayoutParams(layoutParams);
            }
        });
        // Called on the current thread rather than inside the posted runnable, so the step cycle
        // can start before the guide is made visible.
        animateProtaSGuide();
    }

    private void showProtaPiGuide() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                guideLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
                // Aligning to both the parent's top and bottom stretches the progress panel over
                // the parent's full height while the guide is gone.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                progressLayout.setLayoutParams(layoutParams);
            }
        });
    }

    private void animateProtaSGuide() {
        startStepTimer();
    }

    // region Timer
    private void startStepTimer() {
        // Cancelling first means repeated calls never leave two step timers running.
        stopStepTimer();
        currentStepIndex = 1;
        stepTimer = new Timer();
        // Each tick clears the previous step, focuses currentStepIndex, then advances it, wrapping
        // 3 back to 1. With no delay and a 10000 ms period, step 1 lights at once, step 2 at 10 s,
        // step 3 at 20 s and step 1 again at 30 s.
        TimerTask stepTimerTask = new TimerTask() {
            @Override
            public void run() {
                // blurAllSteps reads currentStepIndex before it is advanced; that is how
                // releasePrevLedColor knows which LED was lit last.
                blurAllSteps();
                switch(currentStepIndex) {
                    case 1:
                        focusFirstStep();
                        break;
                    case 2:
                        focusSecondStep();
                        break;
                    case 3:
                        focusThirdStep();
                        break;
                    default:
                        break;
                }
                currentStepIndex += 1;
                if(currentStepIndex > STEP_LIMIT) {
                    currentStepIndex = 1;
                }
            }
        };
        stepTimer.schedule(stepTimerTask, 0, STEP_INTERVAL);
    }

    /**
     * The field is nulled after cancel; startLedTimer treats null as stopped.
     */
    private void stopStepTimer() {
        if(stepTimer != null) {
            stepTimer.cancel();
        }
        stepTimer = null;
    }

    /**
     * Holds the same lock as stopAllTimers, so a tick cannot start a LED timer partway through a
     * stop. stepIndex must be 1 to 3, because it indexes length-3 arrays after subtracting one.
     */
    private synchronized void startLedTimer(int stepIndex) {
        stopLedTimer();
        final long blinkingInterval = LED_BLINK_INTERVALS[stepIndex - 1];
        final Drawable[] colors = stepColors[stepIndex - 1];
        View ledView = null;
        switch(stepIndex) {
            case 1:
                ledView = step1LedView;
                break;
            case 2:
                ledView = step2LedView;
                break;
            case 3:
                ledView = step3LedView;
                break;
        }

        final View stepLedView = ledView;
        // A null stepTimer means stopStepTimer has already run, so a tick that was in flight
        // during stop() does not start a new blink.
        if(stepLedView != null && stepTimer != null) {
            currentLedIndex = 0;
            ledTimer = new Timer();
            TimerTask ledTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Captured before the flip below, because the posted runnable runs later on
                    // the main thread and must use this tick's color. Example for step 1:
                    // colors[0] (red) at 0 ms, colors[1] (blue) at 300 ms, red again at 600 ms.
                    final int ledIndex = currentLedIndex;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // step
                            setBackground(protaLedView, colors[ledIndex]);
                            setBackground(stepLedView, colors[ledIndex]);
                        }
                    });

                    // led
                    if(currentLedIndex == 0) {
                        currentLedIndex = 1;
                    } else {
                        currentLedIndex = 0;
                    }
                }
            };
            ledTimer.schedule(ledTimerTask, 0, blinkingInterval);
        }
    }

    private void stopLedTimer() {
        if(ledTimer != null) {
            ledTimer.cancel();
        }
        ledTimer = null;
    }

    /**
     * Synchronized on the fragment, the same lock startLedTimer takes, so stopping both timers
     * cannot interleave with a LED timer being started.
     */
    private synchronized void stopAllTimers() {
        stopStepTimer();
        stopLedTimer();
    }

    /**
     * Each focus method bolds its step's title and description, gives the title the default color
     * and the description dark gray, then starts that step's blinking LED. The view work is
     * posted, while startLedTimer runs on the Timer thread.
     */
    private void focusFirstStep() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    // text and bolding
                    step1TitleTextView.setTextColor(getResources().getColor(R.color.fragment_ap_mode_color_default));
                    step1TitleTextView.setTypeface(null, Typeface.BOLD);
                    step1DescTextView.setTextColor(Color.DKGRAY);
                    step1DescTextView.setTypeface(null, Typeface.BOLD);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to focus first step. " + e.getMessage());
                }
            }
        });

        // led
        startLedTimer(1);
    }

    private void focusSecondStep() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    // text and bolding
                    step2TitleTextView.setTextColor(getResources().getColor(R.color.fragment_ap_mode_color_default));
                    step2TitleTextView.setTypeface(null, Typeface.BOLD);
                    step2DescTextView.setTextColor(Color.DKGRAY);
                    step2DescTextView.setTypeface(null, Typeface.BOLD);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to focus second step. " + e.getMessage());
                }
            }
        });

        // led
        startLedTimer(2);
    }

    private void focusThirdStep() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    // text and bolding
                    step3TitleTextView.setTextColor(getResources().getColor(R.color.fragment_ap_mode_color_default));
                    step3TitleTextView.setTypeface(null, Typeface.BOLD);
                    step3DescTextView.setTextColor(Color.DKGRAY);
                    step3DescTextView.setTypeface(null, Typeface.BOLD);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to focus third step. " + e.getMessage());
                }
            }
        });

        // led
        startLedTimer(3);
    }

    /**
     * Clears the previous focus: fonts back to normal, all titles gray, the previous step's LED
     * set to a steady color, and its blink timer stopped.
     */
    private void blurAllSteps() {
        releaseAllBoldFont();
        releaseAllFontColor();
        releasePrevLedColor();
        stopLedTimer();
    }

    private void releaseAllBoldFont() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    step1TitleTextView.setTypeface(null, Typeface.NORMAL);
                    step1DescTextView.setTypeface(null, Typeface.NORMAL);
                    step2TitleTextView.setTypeface(null, Typeface.NORMAL);
                    step2DescTextView.setTypeface(null, Typeface.NORMAL);
                    step3TitleTextView.setTypeface(null, Typeface.NORMAL);
                    step3DescTextView.setTypeface(null, Typeface.NORMAL);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to release all bold font. " + e.getMessage());
                }
            }
        });
    }

    private void releaseAllFontColor() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    step1TitleTextView.setTextColor(getResources().getColor(R.color.fragment_ap_mode_color_gray));
                    step2TitleTextView.setTextColor(getResources().getColor(R.color.fragment_ap_mode_color_gray));
                    step3TitleTextView.setTextColor(getResources().getColor(R.color.fragment_ap_mode_color_gray));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to release all font color. " + e.getMessage());
                }
            }
        });
    }

    /**
     * Works out which LED the previous tick lit from the step about to be focused. About to focus
     * step 1 means step 3 was lit, step 2 means step 1, and step 3 means step 2. Each is set to a
     * fixed color from its own pair. On the first tick, currentStepIndex is 1, so step 3's LED is
     * set blue. Nothing happens when the fragment has no activity.
     */
    private void releasePrevLedColor() {
        Activity activity = getActivity();
        if(activity != null) {
            View ledView = null;
            Drawable background = null;
            switch(currentStepIndex) {
                case 1:
                    ledView = step3LedView;
                    background = ledBackgroundBlue;
                    break;
                case 2:
                    ledView = step1LedView;
                    background = ledBackgroundRed;
                    break;
                case 3:
                    ledView = step2LedView;
                    background = ledBackgroundGreen;
                    break;
            }

            if(ledView != null && background != null) {
                final View ledViewForRelease = ledView;
                final Drawable backgroundForRelease = background;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        setBackground(ledViewForRelease, backgroundForRelease);
                    }
                });
            }
        }
    }
    // endregion

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackground(View view, Drawable drawable) {
        // Below API 16 the deprecated setBackgroundDrawable is used because setBackground does not
        // exist there; the TargetApi annotation covers the newer call for lint.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
