/*
 * Forwards an analytics event to FirebaseLogger. The eventType query parameter names the event,
 * and every other query parameter except eventType and __reqId becomes an event parameter.
 */
package com.dalretia.nativeapi.service;

import android.net.Uri;
import android.util.Log;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.services.FirebaseLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Analytics extends NativeComponent{
    String TAG = Analytics.class.getSimpleName();

    @Native
    public void logEvent(Uri param){
        String eventType = param.getQueryParameter("eventType");
        Map<String, String> params = new HashMap<String, String>();
        Set<String> params_names = param.getQueryParameterNames();
        Iterator iterator = params_names.iterator();
        while(iterator.hasNext()){
            String key = (String)iterator.next();
            if (key.contentEquals("eventType") || key.contentEquals("__reqId"))
                continue;
            params.put(key, param.getQueryParameter(key));
        }
        // Without eventType nothing is logged. An event with no other parameters passes null
        // instead of an empty map.
        if (eventType != null) {
            Log.d(TAG, "logEvent:" + eventType);
            if (params.size() == 0)
                params = null;
            FirebaseLogger.getSharedInstance().logEvent(eventType, params);
        }
    }

}
