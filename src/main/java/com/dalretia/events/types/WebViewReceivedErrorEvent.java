/*
 * Carries a WebView load error, bundling its error code, description and failing URL into one
 * payload object sent with the event's callback.
 */
package com.dalretia.events.types;

import com.dalretia.events.Event;

public class WebViewReceivedErrorEvent extends Event {

    /**
     * Plain holder with public fields; values are stored exactly as given, nulls included.
     */
    public static class WebViewErrorRequestPayload
    {
        public int errorCode;
        public String errorDescription;
        public String failingUrl;

        public
        WebViewErrorRequestPayload(int errorCode, String errorDescription, String failingUrl)
        {
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
            this.failingUrl = failingUrl;
        }

    }

    public WebViewReceivedErrorEvent(WebViewErrorRequestPayload payload, EventCallback eventCallback) {
        super(eventCallback);

        setPayload(payload);
    }
}
