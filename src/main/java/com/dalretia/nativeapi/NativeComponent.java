/*
 * Base for native components. On construction it collects the names of its own @Native methods
 * into functionsMap, which a dispatcher matches against a request's host. A request event is
 * queued with addRequestEvent before the method runs. The method then answers through messageSend,
 * messageUpdate or errorSend, which find the queued events whose URI equals the reply URI, call
 * each one back, and drop them unless the answer is an update. The queue is guarded by
 * synchronizing on the component.
 */
package com.dalretia.nativeapi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.dalretia.events.types.NativeApiEvent;
import com.dalretia.nativeapi.annotation.Native;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NativeComponent extends Service {
	public final static String PARAMETER_OMISSION = "Empty parameters";
	public final static String PARAMETER_ERROR    = " Parameter problems";
    private static final String TAG = "NativeComponent";
	protected static Context ctx;
	public ArrayList<String> functionsMap = new ArrayList<String>();
    private List<NativeApiEvent> requestEvents = new ArrayList<NativeApiEvent>();

    public NativeComponent() {
		ctx = NativeAPI.ctx;
		// Uses the shared context as this Service's base context, so Context calls such as
		// getSystemService and checkSelfPermission work on components created with new.
		attachBaseContext(ctx);
		createFunctionMap();
	}
    
    /**
     * ctx is static, so this changes the context seen by every component, not just this one.
     */
    public void setContext(Context ctx) {
    	NativeComponent.ctx = ctx;
    }

	private void createFunctionMap() {
		Class<?> c = this.getClass();
		Method[] allMethods = c.getDeclaredMethods();
		for (Method m : allMethods) {
			if (!m.isAnnotationPresent(Native.class)) {
				continue;
			}
			functionsMap.add(m.getName());
		}
		Log.d(TAG, "functions map" + functionsMap.toString());
	}

    public synchronized void addRequestEvent(NativeApiEvent event) {
        requestEvents.add(event);
    }

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int getAppVersion(){
		int version;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// Keeps the part before the first '-' and removes dots, e.g. "1.2.3-snapshot" gives
			// "123" and so 123; a missing package gives 100.
			version = Integer.valueOf( pInfo.versionName.split("-")[0].replace(".", "") );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = 100;
		}
		return version;
	}

    synchronized void sendResponsePayload(Uri uri, Object message, boolean isError, boolean isLast) {
        List<NativeApiEvent> removeList = new ArrayList<NativeApiEvent>();
        for (NativeApiEvent requestEvent : requestEvents) {
            Uri requestedUri = (Uri) requestEvent.getRequestPayload();
            // Compares the whole URI string, query parameters such as __reqId included, so only
            // requests with exactly this URI are answered; two queued requests with the same URI
            // are both called back.
            if (requestedUri.toString().contentEquals(uri.toString())) {
                NativeApiEvent.NativeApiResponsePayload responsePayload = new NativeApiEvent.NativeApiResponsePayload(uri.getQueryParameter("__reqId"), uri.getHost(), message, isError);
                requestEvent.performCallback(responsePayload);
                if (isLast) {
                    removeList.add(requestEvent);
                }
            }
        }

        // Removal runs in a second loop because removing from requestEvents during the for-each
        // above would throw ConcurrentModificationException.
        for (NativeApiEvent requestEvent : removeList) {
            requestEvents.remove(requestEvent);
        }

        removeList.clear();
    }
	
	/**
	 * Final success reply: matching requests are removed after their callback.
	 */
	public void messageSend(Uri uri, Object message) {
        sendResponsePayload(uri, message, false, true);
	}

	/** Answers a request that goes on answering (a watch or an event), so the request stays for the next answer. */
	public void messageUpdate(Uri uri, Object message) {
        sendResponsePayload(uri, message, false, false);
	}

    /**
     * Final reply flagged as an error; matching requests are removed as well.
     */
    public void errorSend(Uri uri, Object message) {
        sendResponsePayload(uri, message, true, true);
    }
}
