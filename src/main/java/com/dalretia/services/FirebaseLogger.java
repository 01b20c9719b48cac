/*
 * Sends events to Firebase Analytics through one shared instance. Events come from a map, from
 * alternating key and value strings, or from a URL matched against a regex whose named groups
 * become event parameters. Each method builds a Bundle and logs it only when an analytics instance
 * was obtained at construction. URL events go through a one-entry stack that makes the method
 * return early when a URL equals the one stored by the previous call.
 */
package com.dalretia.services;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalretia.third_party_libs.google.code.regexp.Matcher;
import com.dalretia.third_party_libs.google.code.regexp.Pattern;
import com.dalretia.web_controllers.WebContainerControllerActivity;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Stack;

public class FirebaseLogger {
    FirebaseAnalytics firebaseAnalytics;
    Stack<String> urlStack;
    String TAG = FirebaseLogger.class.getSimpleName();

    /**
     * Each pattern exposes named groups: selectNodePatternRegex turns ".../select-node/myapp/x"
     * into appname "myapp", and ftlPatternRegex turns ".../ftl/#nid=abc" into nodeid "abc".
     */
    public enum RegExPattern
    {
        selectNodePatternRegex(".*\\/select-node\\/(?<appname>[^\\/]+).*"),
        viewModeSelectNodeRegex(".*\\#(?<appname>\\w+.*\\w+),vm=sn.*"),
        emailAccessPatternRegex(".*/?ft=.*#nid=(?<nodeid>\\w+).*"),
        ftlPatternRegex(".*/ftl/#nid=(?<nodeid>.*)");

        private String value;

        RegExPattern(String value)
        {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    static FirebaseLogger sharedInstance;

    /**
     * Lazily creates the single instance on first use.
     */
    public static FirebaseLogger getSharedInstance() {
        if(sharedInstance == null)
            sharedInstance = new FirebaseLogger();

        return sharedInstance;
    }

    private FirebaseLogger()
    {
        // Analytics is fetched only if the activity's shared instance exists when the logger is
        // first created; otherwise the field stays null and every logging method builds its bundle
        // but sends nothing.
        if(WebContainerControllerActivity.getSharedInstance() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(WebContainerControllerActivity.getSharedInstance());
        }
        urlStack = new Stack<>();
    }

    public void logEvent(String eventType, Map<String , String> params)
    {
        Bundle paramsBundle = new Bundle();
        // A null map sends the event with an empty bundle.
        if(params != null){
            for(Map.Entry<String, String> entry : params.entrySet()) {
                String paramKey = entry.getKey();
                String paramValue = entry.getValue();
                paramsBundle.putString(paramKey, paramValue);
            }
        }
        if(firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventType, paramsBundle);
        }
    }

    public void logEventWithParams(String eventType, String... params)
    {
        // An odd number of strings logs a warning and sends no event at all.
        if(params.length % 2 != 0) {
            Log.w(TAG, "Incorrect amount of params, must be even size, amount is " + params.length);
        } else {
            Bundle paramsBundle = new Bundle();
            String paramKey = null;
            String paramValue = null;
            for(int index = 0; index < params.length; index ++) {
                //Always check paramKey before paramValue
                if((index + 1) % 2 == 1) {
                    paramKey = params[index];
                } else {
                    paramValue = params[index];
                }
                if(paramKey != null && paramValue != null) {
                    paramsBundle.putString(paramKey, paramValue);
                    paramKey = null;
                    paramValue = null;
                }
            }

            if(firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(eventType, paramsBundle);
            }
        }
    }

    /**
     * An empty stack takes the url and reports false; otherwise the top entry is removed and
     * compared with url, returning true only when they are equal.
     */
    boolean pushAndCheckIfDuplicatedUrlToStack(String url) {
        if(urlStack.empty()) {
            urlStack.push(url);
        } else {
            String topStack = urlStack.pop();
            if(topStack.contentEquals(url)) {
                //Already have this value before, check duplicated
                return true;
            }
        }
        return false;
    }


    public void checkAndSendEventFromStringWithRegex(String regex, String string, String eventType, String... paramsToFind)
    {
        // The URL is decoded before the duplicate check and the match, so "%23" in the input is
        // tested as "#".
        final String decodedString = URLDecoder.decode(string);

        if(pushAndCheckIfDuplicatedUrlToStack(decodedString)) {
            return;
        }
        final Pattern pattern = Pattern.compile(regex);
        final Matcher m = pattern.matcher(decodedString);
        final Bundle paramsBundle = new Bundle();

        // matches() needs the whole string to fit the pattern; a miss sends nothing, and a
        // requested group that captured nothing is left out of the bundle.
        if(m.matches()){
            for(String paramKey : paramsToFind) {
                String paramValue = m.namedGroups().get(paramKey);
                if(paramValue != null){
                    paramsBundle.putString(paramKey, paramValue);
                }
            }

            if(firebaseAnalytics != null){
                firebaseAnalytics.logEvent(eventType, paramsBundle);
            }
        }
    }
}
