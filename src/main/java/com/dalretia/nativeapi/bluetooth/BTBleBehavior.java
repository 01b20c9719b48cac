/*
 * Bluetooth LE component whose single request, isBleSupported, always answers 0 and ends the
 * request.
 */
package com.dalretia.nativeapi.bluetooth;

import android.net.Uri;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;

public class BTBleBehavior extends NativeComponent{
	private static final String TAG = "BTBleBehavior";

    @Native
    public void isBleSupported(Uri uri) {
    	messageSend(uri, 0);// BLE not supported
    }
}
