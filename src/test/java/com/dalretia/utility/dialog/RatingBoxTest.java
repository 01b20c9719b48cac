/*
 * Tests the rating prompt. RatingBox.showIfCan counts calls and shows the dialog once enough have
 * been made on the current major version, and it asks only once until the dialog is dismissed,
 * which resets the counters. popupRatingBox shows the dialog directly. A high rating sends the
 * user to the store entry and closes the dialog, and a low rating shows a feedback form whose
 * Submit sends a mail through a chooser. Views inside the dialog are found by type and text with a
 * recursive search, and stars are tapped with synthetic touches.
 */
package com.dalretia.utility.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalretia.AppTestBase;
import com.dalretia.prota.R;
import com.dalretia.utility.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatingBoxTest extends AppTestBase {

    @Test
    public void fifthLaunchOnANewMajorVersionAsksForARating() {
        Util.setAppHasLaunchedOnce();
        // Four counted calls on the application context show nothing; the launch that follows
        // makes the fifth, which shows the prompt.
        for (int i = 0; i < 4; i++) RatingBox.showIfCan(RuntimeEnvironment.getApplication());
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog, TextView.class, activity.getString(R.string.rating_title)));

        for (int i = 0; i < 5; i++) RatingBox.showIfCan(activity);
        assertEquals("asked once per major version", 1, ShadowDialog.getShownDialogs().size());

        // Cancelling and idling the looper runs the dismiss handling, so five more calls bring a
        // second prompt.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; i++) RatingBox.showIfCan(activity);
        assertEquals("dismissing reset the counters", 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void highRatingOpensTheStoreAndLowRatingTheFeedbackMail() {
        Util.setAppHasLaunchedOnce();
        launch();

        RatingBox.popupRatingBox(activity);
        rate(ShadowDialog.getLatestDialog(), 5);
        waitUntil("the store link to open", () -> !ShadowDialog.getLatestDialog().isShowing());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dalretia.prota", store.getDataString());

        RatingBox.popupRatingBox(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        rate(dialog, 1);
        EditText feedback = find(dialog, EditText.class, "");
        assertTrue("the feedback form", feedback.isShown());
        feedback.setText("The sidebar is hard to find");
        find(dialog, Button.class, "Submit").performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("The sidebar is hard to find", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());
    }

    /** The user taps the star of the given number. */
    private void rate(Dialog dialog, int stars) {
        // Gives the dialog time to lay out, so the bar has a real width for the tap position.
        settle(100);
        RatingBar bar = find(dialog, RatingBar.class, null);
        // The tap lands at the centre of the chosen star inside the padding. With a width of 500
        // and no padding, 5 stars gives 500·4.5/5 = 450, inside the fifth fifth.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(stars, bar.getRating(), 0f);
    }

    private static <T extends View> T find(Dialog dialog, Class<T> cls, String text) {
        return find(dialog.getWindow().getDecorView(), cls, text);
    }

    /**
     * Depth-first search that returns the first match. A null text matches any view, and views
     * that are not TextViews match on type alone. The empty string at the feedback step picks the
     * first EditText that is still empty.
     */
    private static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && (text == null || !(view instanceof TextView)
                || ((TextView) view).getText().toString().equals(text))) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
