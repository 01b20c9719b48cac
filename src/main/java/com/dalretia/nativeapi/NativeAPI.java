/*
 * Singleton event handler that forwards each NativeApiEvent to one NativeService and ignores every
 * other event type; contextOnDestroy passes cleanup through to that service.
 */
package com.dalretia.nativeapi;

import android.content.Context;

import com.dalretia.ProtaApplication;
import com.dalretia.events.Event;
import com.dalretia.events.EventHandler;
import com.dalretia.events.types.NativeApiEvent;

public class NativeAPI implements EventHandler {

	public static Context ctx;
	static NativeAPI sharedInstance;
	NativeService service;

	public static NativeAPI getSharedInstance() {

		if (sharedInstance == null) {
			sharedInstance = new NativeAPI();
		}
		return sharedInstance;
	}

	private NativeAPI() {
		// ctx must be set before NativeService is built, because each NativeComponent constructor
		// reads NativeAPI.ctx.
		ctx = ProtaApplication.getSharedInstance();
		service = new NativeService();
	}

	public void contextOnDestroy() {
		service.cleanUp();
	}

	@Override
	public void handleEvent(final Event event) {
		if (event instanceof NativeApiEvent) {
			service.invokeApiForEvent((NativeApiEvent) event);
		}
	}
}
