package com.ralnevan.android.social.cn;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * LBS module of Ralnevan SDK.
 * To use this class, an Android device with LBS feature
 * supported is required.
 */
public class LBS {
	private static final String TAG = "LBS";
	private static final String NAMESPACE = "Social.Common.LBS";
	/**
	 * Last fix from either listener, null until the first one arrives. updateLocation and
	 * recallUpdateLBS send this value.
	 */
	private static Location location;
	private static OnGetLocationComplete onComplete_;
	/**
	 * Callback of updateLocation, kept for recallUpdateLBS, which clears it after sending.
	 */
	private static OnUpdateLocationComplete onComplete;

	/**
	 * These flags mirror which listeners are registered. They block double registration and decide
	 * what getLocationListeners returns.
	 */
	private static boolean networkLBSListened = false;
	private static boolean gpsLBSListened = false;

	/**
	 * Location listener for the network provider.
	 * Passes the location to the getLocation callback once updated.
	 */
	private static LocationListener networkListener = new LocationListener() {

		// The first fix from either provider ends the request. It is stored and reported once,
		// then both listeners are removed so no further onSuccess follows.
		public void onLocationChanged(Location location) {
			LBS.location = location;
			synchronized (onComplete_) {
				onComplete_.onSuccess(location);
			}
			LocationManager locationManager = (LocationManager) ActivityStorage
					.getInstance().getCurrent()
					.getSystemService(Context.LOCATION_SERVICE);
			// clear all listener
			if (gpsLBSListened) {
				locationManager.removeUpdates(gpsListener);
				gpsLBSListened = false;
			}
			locationManager.removeUpdates(networkListener);
			networkLBSListened = false;
			MLog.d(
					TAG,
					"latitude:" + location.getLatitude() + ", longitude:"
							+ location.getLongitude() + ", altitude:"
							+ location.getAltitude() + ", accuracy:"
							+ location.getAccuracy());
		}

		// Losing the network provider is an error only when GPS is not also being listened to;
		// otherwise GPS is left to deliver the fix. Code -3 here is separate from the -3 that
		// recallUpdateLBS reports to a different callback.
		public void onProviderDisabled(String provider) {
			MLog.d(TAG, "Provider " + provider + " Disabled");
			LocationManager locationManager = (LocationManager) ActivityStorage
					.getInstance().getCurrent()
					.getSystemService(Context.LOCATION_SERVICE);
			if (gpsLBSListened == true) {
				// if Listening for GPS Provider already, just keep listening it
				locationManager.removeUpdates(networkListener);
				networkLBSListened = false;
			} else {
				// if Listening for GPS Provider is disabled, on error
				synchronized (onComplete_) {
					com.ralnevan.android.Error error = new com.ralnevan.android.Error();
					error.setCode(-3);
					error.setDescription("Location Provider GPS disabled and NETWORK just not disabled");
					onComplete_.onError(error);
				}
				locationManager.removeUpdates(networkListener);
				networkLBSListened = false;
			}

		}

		public void onProviderEnabled(String provider) {
			MLog.d(TAG, "Provider " + provider + " Enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Location listener for the GPS provider.
	 * Passes the location to the getLocation callback once updated.
	 */
	private static LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			LBS.location = location;
			synchronized (onComplete_) {
				onComplete_.onSuccess(location);
			}
			LocationManager locationManager = (LocationManager) ActivityStorage
					.getInstance().getCurrent()
					.getSystemService(Context.LOCATION_SERVICE);
			// clear all listener
			locationManager.removeUpdates(networkListener);
			locationManager.removeUpdates(gpsListener);
			networkLBSListened = false;
			gpsLBSListened = false;
			MLog.d(
					TAG,
					"latitude:" + location.getLatitude() + ", longitude:"
							+ location.getLongitude() + ", altitude:"
							+ location.getAltitude() + ", accuracy:"
							+ location.getAccuracy());
		}

		// Mirror of the network listener. While the network listener is still registered only GPS
		// is dropped; otherwise the caller gets error -4.
		public void onProviderDisabled(String provider) {
			MLog.d(TAG, "Provider " + provider + " Disabled");
			LocationManager locationManager = (LocationManager) ActivityStorage
					.getInstance().getCurrent()
					.getSystemService(Context.LOCATION_SERVICE);
			if (networkLBSListened == true) {
				// if Listening for network Provider already, just keep
				// listening
				// it
				locationManager.removeUpdates(gpsListener);
				gpsLBSListened = false;
			} else {
				// if Listening for network Provider is disabled, on error
				synchronized (onComplete_) {
					com.ralnevan.android.Error error = new com.ralnevan.android.Error();
					error.setCode(-4);
					error.setDescription("Location Provider NETWORK disabled and GPS not available");
					onComplete_.onError(error);
				}
				locationManager.removeUpdates(gpsListener);
				gpsLBSListened = false;
			}
		}

		public void onProviderEnabled(String provider) {
			MLog.d(TAG, "Provider " + provider + " Enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Get the location information of current device. Need Android device with
	 * LBS feature. At least one of the network or GPS location providers must
	 * be enabled on the current device.
	 * 
	 * @param callback
	 *            function will handle the result. A Location object should be
	 *            passed to onSuccess callback function.
	 **/
	public static void getLocation(OnGetLocationComplete callback) {

		if (callback == null) {
			return;
		}

		// A new callback replaces any pending one, so an earlier caller whose fix has not arrived
		// is never answered. Listeners already registered report to the newest callback.
		if (onComplete_ != null) {
			synchronized (onComplete_) {
				onComplete_ = callback;
			}
		} else {
			onComplete_ = callback;
		}

		LocationManager locationManager = (LocationManager) ActivityStorage
				.getInstance().getCurrent()
				.getSystemService(Context.LOCATION_SERVICE);

		// No return follows the error. The registration checks below also see both providers
		// disabled, so nothing is registered.
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false
				&& locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			// no location service enabled, don't bother to collect location
			// information
			synchronized (onComplete_) {
				com.ralnevan.android.Error error = new com.ralnevan.android.Error();
				error.setCode(-2);
				error.setDescription("LBS is not available");
				onComplete_.onError(error);
			}
		}
		// register listener
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& networkLBSListened == false) {
			// if listening to Network Provider
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
			// The flag stops a second registration when getLocation is called while a request is
			// pending. Zero minimum time and distance let the first available fix through.
			networkLBSListened = true;
		}
		// Both providers may be registered at once; whichever reports first wins.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& gpsLBSListened == false) {
			// if listening to GPS Provider
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			gpsLBSListened = true;
		}
	}

	/**
	 * Send the location information to Ralnevan server side once retrieved.
	 * 
	 * @param callback
	 *            function will handle the result and call onSuccess with an
	 *            array of device ids.
	 */
	public static void updateLocation(OnUpdateLocationComplete callback) {

		if (callback == null) {
			return;
		}

		if (onComplete_ != null) {
			synchronized (onComplete_) {
				onComplete = callback;
			}
		} else {
			onComplete = callback;
		}

		// With no fix yet, error -1 is reported and nothing is sent. The callback stays stored, so
		// recallUpdateLBS can send once a fix exists.
		if (location == null) {
			MLog.d(TAG, "Location has not been retrieved yet.");
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(-1);
			error.setDescription("Location has not been retrieved yet.");
			onComplete.onError(error);
			return;
		}

		// The registry id is how the response finds this callback; it goes out as a string.
		int request_id = CallbackRegistry.getInstance().push(callback);
		LBS.onComplete = callback;
		try {
			JSONObject request = new JSONObject();
			JSONObject entries = new JSONObject();
			entries.put("longitude", location.getLongitude());
			entries.put("latitude", location.getLatitude());
			// Longitude and latitude are always sent; altitude and accuracy only when the fix
			// carries them.
			if (location.hasAltitude()) {
				entries.put("altitude", location.getAltitude());
			}
			if (location.hasAccuracy()) {
				entries.put("accuracy", location.getAccuracy());
			}

			request.put("request_id", Integer.toString(request_id));
			request.put("namespace", NAMESPACE);
			// The method is sent as the enum ordinal, so reordering SocialAPIs changes the number
			// sent.
			request.put("method", JNIProxy.SocialAPIs.UPDATE_LBS.ordinal());
			request.put("entries", entries);

			MLog.v(TAG,
					"sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}

	}

	/**
	 * Returns a new list, network listener first, then GPS; empty when neither is registered.
	 */
	public static ArrayList<LocationListener> getLocationListeners() {
		ArrayList<LocationListener> locationListeners = new ArrayList<LocationListener>();
		if (networkLBSListened) {
			locationListeners.add(networkListener);
		}
		if (gpsLBSListened) {
			locationListeners.add(gpsListener);
		}

		return locationListeners;
	}

	public static void recallUpdateLBS() {
		// Without a stored callback the missing-location case is only logged.
		if (location == null || onComplete == null) {
			MLog.w(TAG,
					"Location or callback has not been set when recalling Update LBS.");
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(-3);
			error.setDescription("Location or callback has not been set when recalling Update LBS.");
			if (onComplete != null) {
				onComplete.onError(error);
			}
			return;
		}

		int request_id = CallbackRegistry.getInstance().push(onComplete);
		try {
			JSONObject request = new JSONObject();
			JSONObject entries = new JSONObject();
			entries.put("longitude", location.getLongitude());
			entries.put("latitude", location.getLatitude());
			if (location.hasAltitude()) {
				entries.put("altitude", location.getAltitude());
			}
			if (location.hasAccuracy()) {
				entries.put("accuracy", location.getAccuracy());
			}

			request.put("request_id", Integer.toString(request_id));
			request.put("namespace", NAMESPACE);
			request.put("method", JNIProxy.SocialAPIs.UPDATE_LBS.ordinal());
			request.put("entries", entries);

			MLog.v(TAG,
					"sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}

		// Clearing the callback limits each updateLocation to one resend. A further recall finds
		// no callback and returns without reporting.
		onComplete = null;
	}

	/**
	 * return nearby friends.
	 * 
	 * @param distance
	 * @param pagingOption
	 * @param callback
	 *            function will handle the result.
	 */
	public static void getNearbyFriends(double distance,
			PagingOption pagingOption, OnGetNearbyUsersComplete callback) {
		int request_id = CallbackRegistry.getInstance().push(callback);
		// A null paging option is replaced by a default one; distance is sent as given, unchecked.
		if (pagingOption == null) {
			pagingOption = new PagingOption();
		}

		try {
			JSONObject request = new JSONObject();
			request.put("request_id", Integer.toString(request_id));
			request.put("namespace", NAMESPACE);
			request.put("method", JNIProxy.SocialAPIs.GET_NEARBY_FRIENDS.ordinal());
			request.put("distance", distance);
			request.put("options", pagingOption.toJsonObject());

			MLog.v(TAG,
					"sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * return nearby users.
	 * 
	 * @param distance
	 * @param pagingOption
	 * @param callback
	 *            function will handle the result.
	 */
	public static void getNearbyUsers(double distance,
			PagingOption pagingOption, OnGetNearbyUsersComplete callback) {
		int request_id = CallbackRegistry.getInstance().push(callback);
		if (pagingOption == null) {
			pagingOption = new PagingOption();
		}

		try {
			JSONObject request = new JSONObject();
			request.put("request_id", Integer.toString(request_id));
			request.put("namespace", NAMESPACE);
			request.put("method", JNIProxy.SocialAPIs.GET_NEARBY_USERS.ordinal());
			request.put("distance", distance);
			request.put("options", pagingOption.toJsonObject());

			MLog.v(TAG,
					"sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Callback handler for getLocation method.
	 */
	public interface OnGetLocationComplete {
		/**
		 * callback for getLocation method.
		 * 
		 * @param location
		 */
		void onSuccess(Location location);

		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback handler for updateLocation method.
	 */
	public interface OnUpdateLocationComplete {
		/**
		 * callback for updateLocation method.
		 * 
		 * @param deviceList
		 *            array of device_id
		 */
		void onSuccess(ArrayList<String> deviceList);

		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback handler for getNearbyFriends or getNearbyUsers method.
	 */
	public interface OnGetNearbyUsersComplete {
		/**
		 * callback for getNearbyFriends method.
		 * 
		 * @param lbsUserList
		 *            Array of LBSUser
		 * @param pageResult
		 *            paging result
		 */
		void onSuccess(ArrayList<LBSUser> lbsUserList, PagingResult pageResult);

		void onError(com.ralnevan.android.Error error);
	}

}
