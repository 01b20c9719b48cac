/*
 * Echoes the request's percent parameter back to the caller as JSON with a single percent key; it
 * does no validation, so a missing parameter puts null in the map.
 */
package com.dalretia.nativeapi.prota;

import android.net.Uri;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.utility.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Prota is Prota Manager
 * loadProgress
 */
public class Prota extends NativeComponent {
	/**
	 * 로딩 percent
	 * @param param
	 */
	@Native
	public void loadProgress(Uri param) {

		String percent = param.getQueryParameter("percent");
		Map<String, String> result = new HashMap<String, String>();
		result.put("percent", percent);
		
		messageSend(param, Util.toJson(result));
	}
}
