/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry here serves.
 * with(...) only records that Fabric was started, and with which kits.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Fabric {

    private static final String TAG = "Fabric";

    private static boolean initialized = false;

    private Fabric() {
    }

    public static synchronized void with(Context context, Crashlytics... kits) {
        initialized = true;
        Log.i(TAG, "started with " + Arrays.toString(kits));
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
