/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry here serves.
 * The app only makes one to hand to Fabric.with; no reports leave the device.
 */
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
