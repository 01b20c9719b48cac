/*
 * Shows an app rating dialog at most once per newer major app version, counted across calls to
 * showIfCan. A small string map under RATING_SAVE_KEY in Storage holds a call counter, a shown
 * flag and the last major version prompted. Every fifth call compares the installed major version
 * against the stored one and may call popupRatingBox. The dialog's callbacks open the store page
 * for high ratings, mail written feedback, or reset the stored map when dismissed.
 */
package com.dalretia.utility.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalretia.nativeapi.device.Device;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota.R;
import com.dalretia.third_party_libs.RatingDialog;

import java.util.HashMap;
import java.util.Map;

public class RatingBox {
    /**
     * Keys of the map persisted under RATING_SAVE_KEY; every value is a decimal string read back
     * with Integer.valueOf.
     */
    static final String RATING_COUNTER = "appRatingCounter";
    static final String RATING_MAJORAPPVERSION = "appRatingVersion";
    static final String RATING_POPUPCOUNT = "appRatingPopupCount";
    static final String RATING_SAVE_KEY = "appRatingKey";
    /**
     * Holds the last built dialog so the callbacks created in popupRatingBox can dismiss it; each
     * popup replaces it.
     */
    static RatingDialog ratingDialog = null;

    public static void showIfCan(Context context) {

        try {

            // Defaults below are used only when nothing is stored yet; a stored map replaces them
            // entirely.
            Object ratingObj = Storage.loadCustomObject(RATING_SAVE_KEY, Map.class);

            Map<String, String> ratingMap = new HashMap<>();
            ratingMap.put(RATING_COUNTER, "0");
            ratingMap.put(RATING_POPUPCOUNT, "0");
            ratingMap.put(RATING_MAJORAPPVERSION, "0");

            if (ratingObj != null) {
                ratingMap = (Map<String, String>) ratingObj;
            }

            Map<String, String> deviceInfo = new Device().getDeviceInfo(null);

            // Without an app version the method returns before saving, so the counter does not
            // advance on that call.
            if (deviceInfo == null || deviceInfo.size() == 0 || deviceInfo.get("appVersion") == null)
                return;

            Integer counter = Integer.valueOf(ratingMap.get(RATING_COUNTER));
            counter++;

            // The counter is reset on reaching 5, so the check runs on every fifth call: stored
            // "4" becomes 5, passes, and is saved as "0".
            if (counter > 0 && counter % 5 == 0) {
                counter = 0;

                // For Showing
                Integer ratingAppVersion = Integer.valueOf(ratingMap.get(RATING_MAJORAPPVERSION));

                String currentAppVersion = deviceInfo.get("appVersion");
                // Example: version "3.2.1" gives 3; with stored version 2 and popup count 0, the
                // count becomes 1, 3 is stored and the dialog opens, so a later 3.x never prompts
                // again.
                if (getMajorVersionBaseOnSemVerFormat(currentAppVersion) > ratingAppVersion) {
                    Integer popupCount = Integer.valueOf(ratingMap.get(RATING_POPUPCOUNT));
                    if (popupCount == 0) {
                        popupCount++;
                        ratingMap.put(RATING_POPUPCOUNT, String.valueOf(popupCount));
                        ratingMap.put(RATING_MAJORAPPVERSION, String.valueOf(getMajorVersionBaseOnSemVerFormat(currentAppVersion)));
                        popupRatingBox(context);
                    }
                }
            }

            // Saved after a possible popup; if showing the dialog throws, the catch below skips
            // this save and the counter stays as it was.
            ratingMap.put(RATING_COUNTER, String.valueOf(counter));

            Storage.saveCustomObject(RATING_SAVE_KEY, ratingMap);
        } catch (Exception e) {
            // Parse errors from non-numeric stored values and cast problems land here, leaving
            // storage unchanged.
            Log.e("RatingBox", "error " + e.getLocalizedMessage());
        }
    }

    public static void popupRatingBox(Context context) {


        // The built dialog is assigned to the static field before show, which the delayed and form
        // callbacks rely on.
        ratingDialog = new RatingDialog.Builder(context)
                .threshold(4)
                .session(1)
                .title(context.getString(R.string.rating_title))
                .positiveButtonText("Not Now")
                .negativeButtonText("Never")
                .formTitle("Submit Feedback")
                .formHint("Tell us where we can improve")
                .formSubmitText("Submit")
                .formCancelText("Cancel")
                .onRatingDismiss(new RatingDialog.Builder.RatingDismissListener() {
                    @Override
                    public void onRatingDismissListener() {
                        // Dismissing writes all three values back to "0", so the stored major
                        // version is 0 and a later fifth call can prompt again for any major
                        // version above 0.
                        Map<String, String> ratingMap = new HashMap<>();
                        ratingMap.put(RATING_COUNTER, "0");
                        ratingMap.put(RATING_POPUPCOUNT, "0");
                        ratingMap.put(RATING_MAJORAPPVERSION, "0");

                        Storage.saveCustomObject(RATING_SAVE_KEY, ratingMap);
                    }
                })
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) { }
                })
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {
                        // Only ratings that clear the dialog's threshold go to the store; lower
                        // ones are left to the feedback form.
                        if (thresholdCleared) {
                            // The no-argument Handler posts to the calling thread's Looper, so
                            // this callback must run on a thread that has one, such as the UI
                            // thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The store-app scheme is tried first; if no activity
                                        // handles it, ActivityNotFoundException falls back to the
                                        // web store page.
                                        openLink("market://details?id=com.dalretia.prota", context);
                                    } catch (ActivityNotFoundException anfe) {
                                        openLink("https://play.google.com/store/apps/details?id=com.dalretia.prota", context);
                                    }
                                    // Dismissed only after the link opens, one second after the
                                    // rating was chosen.
                                    ratingDialog.dismiss();
                                }
                            }, 1000);

                        }
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {

                    @Override
                    public void onFormSubmitted(String feedback) {
                        ratingDialog.dismiss();
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                        // Marks the payload as an email message so the chooser offers mail apps,
                        // with the typed feedback as the body.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Prota Space mobile app's feedback");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);

                        Intent mailer = Intent.createChooser(emailIntent, "Send email...");
                        context.startActivity(mailer);
                    }
                }).build();

        ratingDialog.show();

    }

    /**
     * Takes the text before the first dot: "3.2.1" gives 3 and "12" gives 12, while "v3.1" or a
     * null version gives 0.
     */
    private static Integer getMajorVersionBaseOnSemVerFormat(String currentAppVersion) {
        int currentAppVersionMajor = 0;
        try {
            String[] currentAppVerComps = currentAppVersion.split("\\.");
            if (currentAppVerComps.length > 0) {
                currentAppVersionMajor = Integer.parseInt(currentAppVerComps[0]);
            }
        } catch (Exception ignored) {
            // unparsable version counts as major version 0
        }
        return currentAppVersionMajor;
    }

    private static void openLink(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the activity start from a non-Activity context; EXCLUDE_FROM_RECENTS keeps
        // it out of the recent-tasks list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
