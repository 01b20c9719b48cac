/*
 * Sets up the app process at startup: onCreate stores this object in a static field for
 * getSharedInstance, then runs the event dispatcher setup, the Crashlytics setup and the Firebase
 * token request, in that order.
 */
package com.dalretia;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalretia.events.EventDispatcher;
import com.dalretia.services.PFirebaseInstanceIDService;

import io.fabric.sdk.android.Fabric;

/**
 * ProtaApplication.
 */
public class ProtaApplication extends MultiDexApplication {

    /**
     * Stays null until onCreate runs, so getSharedInstance returns null before then.
     */
    static ProtaApplication instance;

    String TAG = ProtaApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the init calls, so anything they reach through getSharedInstance gets
        // this object rather than null.
        this.instance = this;

        initEventDispatcher();

        initCrashlytics();

        initFirebaseMessage();
    }

    private void initFirebaseMessage() {
        // Token 발급
        PFirebaseInstanceIDService.getToken();
    }

    /////////////////////////////////////////////////////////////////
    // Init Event Dispatcher.
    /////////////////////////////////////////////////////////////////
    private void initEventDispatcher() {
        // The returned value is discarded; the call is made only for what the getter does when it
        // is first called.
        EventDispatcher.getSharedInstance();
    }

    /////////////////////////////////////////////////////////////////
    // Init Crashlytics.
    /////////////////////////////////////////////////////////////////
    private void initCrashlytics() {
        String buildType = "release";
        // buildType is the literal "release", so this condition holds on every launch and Fabric
        // is started with Crashlytics each time.
        if (buildType.contentEquals("release") == true) {
            Log.i(TAG, "release build, Crashlytics is enable");
            Fabric.with(this, new Crashlytics());
        } else {
            Log.i(TAG, "debug build, Crashlytics is disabled");
        }
    }

    /**
     * Return instance if shared object.
     * @return ProtaApplication
     */
    public static ProtaApplication getSharedInstance() {
        return instance;
    }
}
