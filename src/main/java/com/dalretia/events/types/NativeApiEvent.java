/*
 * Defines an event whose payload must be an android Uri, plus a nested payload class for native
 * API responses that bundles a request id, method, response object and error flag under the
 * TYPE_PROTASPACE type string.
 */
package com.dalretia.events.types;

import android.net.Uri;

import com.dalretia.events.Event;

public class NativeApiEvent extends Event {

    public static String TYPE_PROTASPACE = "TYPE_PROTASPACE";

    /**
     * The type field copies TYPE_PROTASPACE when the object is built, so later changes to that
     * static field only affect new instances.
     */
    public static class NativeApiResponsePayload {
        public String requestId;
        public String type;
        public String method;
        public Object response;
        public boolean isError = false;

        public NativeApiResponsePayload(String reqId, String method, Object response, boolean isError) {
            this.requestId = reqId;
            this.type = TYPE_PROTASPACE;
            this.isError = isError;
            this.method = method;
            this.response = response;
        }
    }

    public static String NEED_CHANGE_URL = "NEED_CHANGE_URL";

    public NativeApiEvent(Uri uri, EventCallback eventCallback) {
        super(eventCallback);

        setPayload(uri);
    }

    @Override
    public void setPayload(Object payload) {
        // A null uri also fails this instanceof check, so the constructor throws for null.
        if (!(payload instanceof Uri)) {
            throw new RuntimeException("Payload type for NativeApiEvent must be Uri object");
        }
        super.setPayload(payload);
    }
}
