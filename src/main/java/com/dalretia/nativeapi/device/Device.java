/*
 * Device component with two requests. openSettings opens the Wi-Fi settings screen. getDeviceInfo
 * builds a map of name, uuid, model, OS version, platform, app version and message token and sends
 * it as the final reply. getDeviceInfo can also be called directly with a null URI, in which case
 * it only returns the map.
 */
package com.dalretia.nativeapi.device;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.nativeapi.util.DeviceUtil;
import com.dalretia.utility.Constants;

import java.util.HashMap;
import java.util.Map;

public class Device extends NativeComponent{

	 @Native
	 public void openSettings(Uri uri) {
		 Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 ctx.startActivity(intent);
	 }
	 
	 @Native
	 public Map<String, String> getDeviceInfo(Uri uri) {
	 
		 String deviceName = android.os.Build.MODEL;
		 Map<String, String> hm = new HashMap<String, String>();
		 hm.put("name", deviceName);

		 // Prefer the stored UUID, fall back to the device id.
		 String devideUuid = Storage.loadCustomObject(Constants.DEVICE_UUID, String.class);
		 if (devideUuid != null) {
			 hm.put("uuid", devideUuid);
		 }
		 else {
			 hm.put("uuid", DeviceUtil.getDeviceId(ctx));
		 }
		 
		 // model holds the manufacturer-prefixed name from getDeviceName, while name holds the raw
		 // Build.MODEL.
		 String deviceModel = getDeviceName();
		 hm.put("model", deviceModel);
		 String sdkVersion = android.os.Build.VERSION.RELEASE;
		 hm.put("version", sdkVersion);
		 hm.put("platform", "android");
		 try {
			// If the package lookup fails, appVersion is left out of the map while the other keys
			// are still sent.
			String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// split always returns at least one element, so comps[0] is the whole name when there
			// is no '-'.
			String[] comps = versionName.split("-");
			if (comps.length > 0) {
				//XXX-snapshot 에서 XXX 만 파싱한 값을 제공한다.
				versionName = comps[0];
			}
			hm.put("appVersion", versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		 String msgToken = Storage.loadCustomObject("msgToken", String.class);
		 if (msgToken == null) {
			 // A missing token is sent as an empty string, so the key is always present.
			 msgToken = "";
		 }
		 hm.put("msgToken", msgToken);

		 // A null URI marks a direct call: the map is only returned and no reply is sent.
		 if (uri != null) {
			 messageSend(uri, hm);
		 }
		 return hm;
	 }
	 
	 public String getDeviceName() {
		   String manufacturer = Build.MANUFACTURER;
		   String model = Build.MODEL;
		   // The prefix test is case-sensitive, e.g. manufacturer "acme" and model "acme X1" give
		   // "Acme X1", but manufacturer "Acme" and model "acme X1" give "Acme acme X1".
		   if (model.startsWith(manufacturer)) {
		      return capitalize(model);
		   } else {
		      return capitalize(manufacturer) + " " + model;
		   }
		}
	 private String capitalize(String s) {
		   // Null or empty input gives an empty string; only the first character is ever changed.
		   if (s == null || s.length() == 0) {
		      return "";
		   }
		   char first = s.charAt(0);
		   if (Character.isUpperCase(first)) {
		      return s;
		   } else {
		      return Character.toUpperCase(first) + s.substring(1);
		   }
		}

}
