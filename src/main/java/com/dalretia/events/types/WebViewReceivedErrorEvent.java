package com.dalretia.events.types;

import com.dalretia.events.Event;

public class WebViewReceivedErrorEvent extends Event {

    public static class WebViewErrorRequestPayload
    {
        public int errorCode;
        public String errorDescription;
        public String fallingUrl;

        public
        WebViewErrorRequestPayload(int errorCode, String errorDescription, String fallingUrl)
        {
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
            this.fallingUrl = fallingUrl;
        }

    }

    public WebViewReceivedErrorEvent(WebViewErrorRequestPayload payload, EventCallback eventCallback) {
        super(eventCallback);

        setPayload(payload);
    }
}
