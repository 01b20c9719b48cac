/*
 * Carries a request payload and named extras in one map, and passes a response back through a
 * callback that may be null, in which case performCallback does nothing.
 */
package com.dalretia.events;

import java.util.HashMap;
import java.util.Map;

public abstract class Event<T> {
    public static String PAYLOAD = "PAYLOAD";

    public interface EventCallback {
        void onResponse(Object responsePayload);
    }

    /**
     * setPayload stores under the PAYLOAD key, so setExtra with that same key replaces the request
     * payload that getRequestPayload returns.
     */
    Map<String, Object> payloads = new HashMap<>();
    EventCallback callback;

    public Event(EventCallback callback){
        this.callback = callback;
    }

    public void setPayload(Object data){
        payloads.put(PAYLOAD, data);
    }

    public void setExtra(String key, Object extraData){
        payloads.put(key, extraData);
    }

    public Object getExtra(String key){
        return payloads.get(key);
    }

    public Object getRequestPayload(){
        return payloads.get(PAYLOAD);
    }

    public void performCallback(Object responsePayload){
        if(callback != null){
            callback.onResponse(responsePayload);
        }
    }
}
