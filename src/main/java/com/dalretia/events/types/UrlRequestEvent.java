/*
 * Base URL request event: one constructor takes only a callback, the other sets the URL string as
 * payload with no callback.
 */
package com.dalretia.events.types;

import com.dalretia.events.Event;

public class UrlRequestEvent extends Event {

    public UrlRequestEvent(EventCallback eventCallback) {
        super(eventCallback);
    }

    public UrlRequestEvent(String url) {
        super(null);

        setPayload(url);
    }
}
