/*
 * Carries a Uri together with a public slot for result data.
 */
package com.dalretia.events;

import android.net.Uri;

public class ServiceEvent {
    public Uri uri;
    public Object resultData;

    public ServiceEvent(Uri uri){
        this.uri = uri;
    }
}
