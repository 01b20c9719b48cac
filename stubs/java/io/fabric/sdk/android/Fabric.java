/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry here serves.
 * with(...) only logs that Fabric was started, and with which kits.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static synchronized void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "started with " + Arrays.toString(kits));
    }
}
