/*
 * Pushes native state into a WebView's page by loading javascript: URLs. Device info from Device
 * is serialized to JSON with Util and handed to the page's Native.Init.initialize, and for the app
 * view it is also assigned to window.native. Other methods reload the page, write page
 * localStorage entries and forward named events to Native.nativeEventReceiver.
 */
package com.dalretia.web_controllers;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.dalretia.nativeapi.NativeAPI;
import com.dalretia.nativeapi.device.Device;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.protaapp.ProtaAppWebView;

import org.json.JSONObject;

import java.util.Map;

public class JavaScriptEvaluator {
    private final WebView webView;

    NativeAPI nativeAPI = NativeAPI.getSharedInstance();

    public JavaScriptEvaluator(WebView webView) {
        this.webView = webView;
    }

    public void sendOrDisableNativeObjectToProtaSpaceAndIFrame()
    {
        // ProtaAppWebView is tested first, so a view matching both types gets the app variant; a
        // view of neither type receives nothing.
        if (webView instanceof  ProtaAppWebView)
        {
            sendInitializedNativeObjectToProtaApp();
        }
        else if (webView instanceof PWebView)
        {
            sendInitializedNativeObjectToProtaSpace();
        }
    }

    @SuppressLint("DefaultLocale")
    private void sendJsScriptToDisableNativeObject() {
        // Assigns null to window.native in the loaded page.
        webView.loadUrl(String.format("javascript:window.native=null;"));
    }

    @SuppressLint("DefaultLocale")
    public void sendInitializedNativeObjectToProtaSpace() {
        Map<String, String> deviceInfoMap = new Device().getDeviceInfo(null);

        String deviceInfoJson = Util.toJson(deviceInfoMap);

        webView.loadUrl(String.format("javascript:Native.Init.initialize(%s)",  deviceInfoJson));
    }


    @SuppressLint("DefaultLocale")
    public void sendInitializedNativeObjectToProtaApp() {
        Map<String, String> deviceInfoMap = new Device().getDeviceInfo(null);

        String deviceInfoJson = Util.toJson(deviceInfoMap);

        // window.native is set before initialize runs, so page code reached from initialize can
        // already read it.
        webView.loadUrl(String.format("javascript:window.native=%s", deviceInfoJson));

        webView.loadUrl(String.format("javascript:Native.Init.initialize(%s)",  deviceInfoJson));
    }

    public void sendJsScriptToReloadProtaApp() {
        // The native object is sent right after the reload request is issued.
        String jsScript = "javascript:window.location.reload();";
        webView.loadUrl(jsScript);

        sendInitializedNativeObjectToProtaApp();
    }

    public void sendWebLocalCache(String key, String value) {

        // A null key or value sends nothing.
        if (key == null || value == null)
            return;

        // key and value are quoted as JS string literals so they cannot break out of the script
        String jsScript = String.format("var __cacher = localStorage || window.localStorage || null; if (__cacher) { __cacher.setItem(%s, %s); }", JSONObject.quote(key), JSONObject.quote(value));

        // Example: key "theme" and value "dark" run setItem("theme", "dark") when localStorage or
        // window.localStorage exists, and do nothing otherwise.
        webView.loadUrl(String.format("javascript:%s", jsScript));
    }

    @SuppressLint("DefaultLocale")
    public void fireNativeEvent(String eventName, Object value)
    {
        // The event name is placed between single quotes as written, while the value is turned
        // into JSON, so a map becomes an object literal.
        webView.loadUrl(String.format("javascript:Native.nativeEventReceiver('%s', %s);", eventName, Util.toJson(value)));
    }
}
