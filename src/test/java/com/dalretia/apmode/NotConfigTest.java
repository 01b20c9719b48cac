/*
 * Checks the not-configured guide. Its top image changes slides, each slide with distinct
 * foreground and background bitmaps, while the step texts take turns in bold. Next on the guide
 * opens ApModeActivity for the node and closes the guide.
 */
package com.dalretia.apmode;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

public class NotConfigTest extends ApModeTestBase {

    @Test
    public void theStepSlidesChangeWithTheirImagesAndNextOpensApModeForTheProta() throws Exception {
        Stubs.device().setPresent(true);
        launch();
        NotConfigActivity notConfig = waitForScreen(NotConfigActivity.class);
        ImageView image = notConfig.findViewById(R.id.NotConfigTopImage);
        TextView step1 = notConfig.findViewById(R.id.NotconfigStep1Text);
        TextView step2 = notConfig.findViewById(R.id.NotconfigStep2Text);

        // The first slide is up once the image has a drawable and step 1 is bold.
        waitUntil("the first slide", () -> image.getDrawable() != null && bold(step1));
        assertFalse(bold(step2));
        Bitmap front = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap back = ((BitmapDrawable) image.getBackground()).getBitmap();
        assertNotSame(front, back);
        // The first slide's foreground bitmap is 200 pixels wide.
        assertEquals(200, front.getWidth());
        // The second slide moves the bold to step 2 and swaps both bitmaps for new ones.
        waitUntil("the second slide", () -> bold(step2) && !bold(step1));
        assertNotSame(front, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertNotSame(back, ((BitmapDrawable) image.getBackground()).getBitmap());

        notConfig.findViewById(R.id.NotconfigButtonNext).performClick();
        ApModeActivity apMode = waitForScreen(ApModeActivity.class);
        assertEquals(NODE, apMode.getIntent().getStringExtra("protaId"));
        // Opening AP mode also finishes the guide, so it must leave the set of running screens.
        waitUntilClosed(NotConfigActivity.class);
    }

    private static boolean bold(TextView text) {
        // Compares by identity, so text counts as bold only when it uses the shared default bold
        // typeface instance.
        return text.getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD);
    }
}
