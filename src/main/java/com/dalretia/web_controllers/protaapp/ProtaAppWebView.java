package com.dalretia.web_controllers.protaapp;

import android.content.Context;
import android.util.AttributeSet;

import com.dalretia.web_controllers.PWebView;

/////////////////////
// Web-view for execute Prota App
/////////////////////
public class ProtaAppWebView extends PWebView {

    public String appName;
    public String nodeId;

    public ProtaAppWebView(Context context) {
        super(context);
    }

    public ProtaAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshWebView() {
        jsEva.sendJsScriptToReloadProtaApp();
    }

    // if you call this method and current app is home-screen, then webView will stop loading.
    @Override
    protected void restoreProtaAppHomeScreen() {
        // Precondition: appName is set before this runs, since a null appName throws here. Any
        // other app name leaves loading running.
        if (appName.contentEquals("homescreen")) {
            stopLoading();
        }
    }
}
