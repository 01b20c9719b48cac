package com.dalretia.nativeapi.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    public static final String getDeviceId(Context context) {

        String androidId =  Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return androidId;
    }
}
