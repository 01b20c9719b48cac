/*
 * Carries the WebView and URL of a finished page load as plain fields; it has no callback and sets
 * no payload.
 */
package com.dalretia.events.types;

import android.webkit.WebView;

import com.dalretia.events.Event;

public class PageFinishedEvent extends Event {

    private WebView webView;
    private String url;

    public PageFinishedEvent(WebView webView, String url) {
        super(null);

        this.webView = webView;
        this.url = url;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return url;
    }
}
