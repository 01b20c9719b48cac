/*
 * Returns the platform's ANDROID_ID secure setting for the given context as the device's
 * identifier string.
 */
package com.dalretia.nativeapi.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    public static final String getDeviceId(Context context) {

        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
