/*
 * Dispatcher that owns one instance of each native component and routes a request to the
 * components whose @Native method names include the request URI's host. For each match it first
 * queues the event on that component and then invokes the method by name through
 * Util.executeMethod, so the method's reply can find the queued event.
 */
package com.dalretia.nativeapi;

import android.net.Uri;

import com.dalretia.events.types.NativeApiEvent;
import com.dalretia.nativeapi.bluetooth.BTBleBehavior;
import com.dalretia.nativeapi.device.Device;
import com.dalretia.nativeapi.location.Location;
import com.dalretia.nativeapi.network.Network;
import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.nativeapi.notification.NotificationComponent;
import com.dalretia.nativeapi.photo.Photo;
import com.dalretia.nativeapi.prota.Prota;
import com.dalretia.nativeapi.service.Analytics;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.utility.Util;

import java.util.ArrayList;

public class NativeService extends NativeComponent {

    private static final String TAG = "NativeService";
	ArrayList<NativeComponent> classMap = new ArrayList<NativeComponent>();
	BTBleBehavior btComponent = new BTBleBehavior();
	Device deviceComponent = new Device();
	Storage storageComponent = new Storage();
	Network networkComponent = new Network();
	Location locationComponent = new Location();
	Photo photoComponent = new Photo();
	NotificationComponent notiComponent = new NotificationComponent();
	/**
	 * Taken from a shared instance rather than created here; listenForApMode runs once when this
	 * service is constructed and again for each checkApMode request.
	 */
	ApModeListener apModeListener = ApModeListener.sharedInstance();
	Prota protaComponent = new Prota();
	Analytics analyticsComponent = new Analytics();

    public NativeService() {
		super();
		createClassMap();
		apModeListener.listenForApMode();
	}

	private void createClassMap() {
		classMap.add(btComponent);
		classMap.add(deviceComponent);
		classMap.add(storageComponent);
		classMap.add(networkComponent);
		classMap.add(locationComponent);
		classMap.add(photoComponent);
		classMap.add(notiComponent);
		classMap.add(apModeListener);
		classMap.add(protaComponent);
		classMap.add(analyticsComponent);
	}

	public void invokeApiForEvent(NativeApiEvent event) {
		Uri uri = (Uri)event.getRequestPayload();

		// This extra call happens before the normal lookup below, which still runs for
		// checkApMode.
		if ("checkApMode".equals(uri.getHost())){
			apModeListener.listenForApMode();
		}

		for (NativeComponent comp : classMap) {
			// Every component that declares the host as a method name gets the request, not only
			// the first; a host that no component declares gets no reply.
			if (comp.functionsMap.indexOf(uri.getHost()) != -1) {
                // Queued before the call so a reply sent from inside the method can find the
                // event.
                comp.addRequestEvent(event);
				Util.executeMethod(comp, uri.getHost(), uri);
			}
		}
	}

	/**
	 * Only the network component has cleanup here.
	 */
	public void cleanUp() {
		networkComponent.cleanUp();
	}
}
