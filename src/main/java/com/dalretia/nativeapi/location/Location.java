/*
 * Location component serving getCurrentPosition, watchPosition and stopWatching. A request starts
 * accelerometer and magnetometer listeners and location updates through getLocation, and arms a
 * timer that sends a Timeout error and stops everything if no fix arrives in time. The location
 * listener reports a fix only after the sensors have produced a heading. A current-position
 * request gets one final reply and stops, while a watch gets an update for each fix that follows a
 * fresh heading. myUri, the mode flag, the timer and the sensor state are shared fields, so a new
 * request takes over the URI and mode of one already running.
 */
package com.dalretia.nativeapi.location;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.dalretia.nativeapi.NativeComponent;
import com.dalretia.nativeapi.annotation.Native;
import com.dalretia.utility.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends NativeComponent implements SensorEventListener {
	private static final String TIMEOUT = "Timeout";
	LocationManager mLocationManager;
	private SensorManager mSensorManager;
	/**
	 * URI of the latest request; every reply and timeout goes to it.
	 */
	Uri myUri;

	Boolean bCurOrWatchLocation = false;   // True:getCurrentPosition, False:watchPosition
	Timer timerLocation = null;
	/**
	 * Set by onSensorChanged once a heading is computed; a fix is reported only while it is true.
	 */
	Boolean bSensorValue = false;
	/**
	 * Heading in whole degrees, 0 to 359, sent as the heading value.
	 */
	int nSendmCurrentDegree = 0;
	String locationCallback = "";

	private Sensor mAccelerometer = null;
	private Sensor mMagnetometer = null;
	/**
	 * Last raw reading of each sensor, plus the rotation matrix and orientation buffers reused on
	 * every sensor event.
	 */
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;
	private float[] mR = new float[9];
	private float[] mOrientation = new float[3];
	/**
	 * Negated azimuth in degrees from the latest sensor event.
	 */
	private float mCurrentDegree = 0f;
 
	@Native
	public void getCurrentPosition(Uri myUri) {
		this.myUri = myUri;

		// options must be a JSON object string such as {"timeout":"5000"}; absent or empty gives
		// an omission error.
		String strOption = myUri.getQueryParameter("options");
		if (strOption == null || strOption.equals("")) {
			errorSend(myUri, PARAMETER_OMISSION);
		} else {
			// Invalid JSON is only printed, and json stays null when passed on.
			JSONObject json = null;
			try {
				json = new JSONObject(strOption);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ContentValues value = Util.getContentValues(json);
			// timeout is parsed only after getLocation has started listeners, so a bad value has
			// to stop them again.
			String strTimeout = value.getAsString("timeout");
			value.getAsString("enableHighAccuracy");
			value.getAsString("maximumAge");
			int nTimeOut = 0;
			
			// The mode is set before getLocation, so a fix that arrives at once is handled as a
			// single reading.
			bCurOrWatchLocation = true;
			Boolean bLocation = getLocation();
			// false means no provider is enabled or, on Android 6 and later, neither location
			// permission is granted; sensors were already registered, so they are stopped.
			if (bLocation == false ) {
				stopLocation();
				errorSend(myUri, "DISABLED_LOCATION_PERMISSION");
			} else {
	 
				// Cancels any earlier request's timer so only one timeout is pending.
				if (timerLocation != null) {
					timerLocation.cancel();
				}
				timerLocation = new Timer();
				TimerTask tt = new TimerTask() {
					// Runs on the Timer's own thread: it clears the timer, stops sensors and
					// updates, and sends a final Timeout error.
					public void run() {
						timerLocation.cancel();
						timerLocation = null;

						stopLocation();
						errorSend(myUri, TIMEOUT);
					}
				};
				try {
					nTimeOut = Integer.parseInt(strTimeout);
				} catch (NumberFormatException e) {
					timerLocation.cancel();
					timerLocation = null;
					stopLocation();
					errorSend(myUri, PARAMETER_ERROR);
					return ;
				}
				// Delay in milliseconds, e.g. timeout 5000 fires after five seconds unless a fix
				// cancels the timer first.
				timerLocation.schedule(tt, nTimeOut);
			}
		}
	}
	
	@Native
	public void watchPosition(Uri myUri) {
		this.myUri = myUri;

		myUri.getQueryParameter("ident");
		this.locationCallback = "";
		// A watch needs a non-empty callback parameter as well as options.
		this.locationCallback = myUri.getQueryParameter("callback");
		if (this.locationCallback == null || this.locationCallback.equals("")) {
			errorSend(myUri, PARAMETER_OMISSION);
		} else {
			String strOption = myUri.getQueryParameter("options");
			if (strOption == null || strOption.equals("")) {
				errorSend(myUri, PARAMETER_OMISSION);
			} else {
				JSONObject json = null;
				try {
					json = new JSONObject(strOption);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ContentValues value = Util.getContentValues(json);
				String strTimeout = value.getAsString("timeout");
				value.getAsString("enableHighAccuracy");
				value.getAsString("maximumAge");
				
				// false selects the listener's watch branch, which keeps the request open for
				// further updates.
				bCurOrWatchLocation = false;
				Boolean bLocation = getLocation();
				if (bLocation == false) {
					stopLocation();
					errorSend(myUri, "DISABLED_LOCATION_PERMISSION");
				} else {
					// Any fix cancels this timer, so the timeout only limits the wait for the
					// first fix; after that the watch runs until stopWatching.
					if (timerLocation != null) {
						timerLocation.cancel();
						timerLocation = null;
					}
					timerLocation = new Timer();
					TimerTask tt = new TimerTask() {
						public void run() {
							timerLocation.cancel();
							timerLocation = null;

							stopLocation();
							errorSend(myUri, TIMEOUT);
						}
					};
					try {
						// An unparsable timeout stops the listeners and ends the watch with a
						// parameter error.
						timerLocation.schedule(tt, Integer.parseInt(strTimeout));
					} catch (NumberFormatException e) {
						timerLocation.cancel();
						timerLocation = null;
						stopLocation();
						errorSend(myUri, PARAMETER_ERROR);
					}
				}
			}
		}
	}

	@Native
	public void stopWatching(Uri myUri) {
		this.myUri = myUri;

		// Needs a callback parameter; it stops sensors and location updates and answers true as a
		// final reply to this request.
		String strCallback = myUri.getQueryParameter("callback");
		if (strCallback == null || strCallback.equals("")) {
			errorSend(myUri, PARAMETER_OMISSION);
		} else {
			stopLocation();
			messageSend(myUri, true);
		}
	}
	
	private void stopLocation() {
		// mAccelerometer is set by getLocation, so before any request there is nothing to
		// unregister.
		if (mAccelerometer != null) {
			mSensorManager.unregisterListener(this, mAccelerometer);
			mSensorManager.unregisterListener(this, mMagnetometer);

			// Clearing bSensorValue means a later fix is not reported until a new heading arrives.
			bCurOrWatchLocation = false;
			bSensorValue = false;

			// Same permission rule as the requests: below Android 6, or with either location
			// permission granted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
							checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				mLocationManager.removeUpdates(mLocationListener);
			}
		}
	}
	
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			// Every fix cancels the pending timeout, even one that is not reported because no
			// heading exists yet.
			if (timerLocation != null) {
				timerLocation.cancel();
				timerLocation = null;
			}
			
			if (bCurOrWatchLocation == true) {
				double longitude = location.getLongitude();
				double latitude = location.getLatitude();
				double altitude = location.getAltitude();
				float accuracy = location.getAccuracy();
				float speed = location.getSpeed();
	
				// A fix that arrives before the first heading is dropped; the next fix after a
				// heading is sent as the final reply, then everything stops.
				if (bSensorValue == true) {
					Map<String, String> hm = new HashMap<String, String>();
					hm.put("latitude", String.valueOf(latitude));
					hm.put("longitude", String.valueOf(longitude));
					hm.put("altitude", String.valueOf(altitude));
					hm.put("accuracy", String.valueOf(accuracy));
					// altitudeAccuracy repeats the horizontal accuracy value, and every value is
					// sent as a string.
					hm.put("altitudeAccuracy", String.valueOf(accuracy));
					hm.put("heading", String.valueOf(nSendmCurrentDegree));
					hm.put("speed", String.valueOf(speed));
	
					messageSend(myUri, hm);
					stopLocation();
				}
			}
			else { //false
				double longitude = location.getLongitude();
				double latitude = location.getLatitude();
				double altitude = location.getAltitude();
				float accuracy = location.getAccuracy();
				float speed = location.getSpeed();
				
				if (bSensorValue == true) {
					Map<String, String> hm = new HashMap<String, String>();
					hm.put("latitude", String.valueOf(latitude));
					hm.put("longitude", String.valueOf(longitude));
					hm.put("altitude", String.valueOf(altitude));
					hm.put("accuracy", String.valueOf(accuracy));
					hm.put("altitudeAccuracy", String.valueOf(accuracy));
					hm.put("heading", String.valueOf(nSendmCurrentDegree));
					hm.put("speed", String.valueOf(speed));
					
					// Clearing the flag makes each update wait for a new sensor event after it.
					bSensorValue = false;
					messageUpdate(myUri, hm);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	private boolean getLocation() {
		// Sensors are registered before providers are checked, so they stay registered on every
		// false return; both callers call stopLocation in that case.
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);

		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorManager.registerListener(Location.this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(Location.this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

		boolean netWork = false, gps = false;
		// When the network provider is on, it gets updates every 1000 ms with no minimum distance,
		// and GPS too if it is on; otherwise GPS is tried alone.
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			netWork = true;
			// Without a location permission no updates are requested.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);

			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
			}
		} else {
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gps = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);

				if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
				}
			}
		}
		// true once either provider was found enabled and the permission check passed.
		if (!(netWork || gps)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean checkGps() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// The provider state is checked but never changes the result.
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
		!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		}
		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events are told apart by comparing the sensor with those registered in getLocation.
		if (event.sensor == mAccelerometer) {
			System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
			mLastAccelerometerSet = true;
		} else if (event.sensor == mMagnetometer) {
			System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
			mLastMagnetometerSet = true;
		}
		// A heading needs at least one reading from each sensor; after that every event recomputes
		// it.
		if (mLastAccelerometerSet && mLastMagnetometerSet) {
			SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
			SensorManager.getOrientation(mR, mOrientation);
			// Orientation index 0 is the azimuth in radians, from -π to π.
			float azimuthInRadians = mOrientation[0];
			// Maps the azimuth to 0 up to 360, e.g. -90 degrees gives (-90 + 360) % 360 = 270.
			float azimuthInDegress = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;
			RotateAnimation ra = new RotateAnimation(mCurrentDegree, -azimuthInDegress, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			ra.setDuration(250);
			ra.setFillAfter(true);
			mCurrentDegree = -azimuthInDegress;
			
			// e.g. azimuth 270 gives mCurrentDegree -270 and a heading of 270.
			nSendmCurrentDegree = (int) Math.abs(mCurrentDegree);
			// Marks a heading as ready, so the next fix is reported.
			bSensorValue = true;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
