/*
 * Receives push broadcasts and routes them by server region: in JP, registration intents save the
 * registration id and receive intents are handled as messages, while in CN every intent is handled
 * as a message. If ServerConfig throws SDKException, the region stored under XMPP_REGION in
 * client_preferences is used instead, defaulting to CN. A message goes to the registered listener
 * when a current, unfinished activity exists. Otherwise it is parsed into a payload, queued, and
 * shown in the status bar while the root activity is paused. The static _context, set by each
 * onReceive, is shared with the static methods.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.sydelix.androidpn.client.NotifacationQueue;
import com.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMBaseReceiver extends BroadcastReceiver {
	private static final String TAG = "C2DMBaseReceiver";
	/**
	 * The registration id lives in its own preferences file, separate from client_preferences,
	 * which holds only the region fallback.
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID_KEY = "dm_registration";

	/**
	 * Fixed id used with the collapse key as tag in notify, so a later payload with the same
	 * collapse key replaces the earlier notification instead of adding a second one.
	 */
	public static final int C2DM_BASE_RECEIVER_NOTIFICATION_ID = 1;
	/**
	 * Last context seen by onReceive; getRegistrationId and extractPayloadFromIntent read
	 * preferences through it, so they need a broadcast to have arrived first.
	 */
	private static Context _context = null;

	public C2DMBaseReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		MLog.i(TAG, "Received Intent: " + intent.toString());
		// Stored before dispatch so the static helpers reached below read preferences through this
		// same context.
		_context = context;

		try{
			Ralnevan.Region region = ServerConfig.getInstance().getRegion();
			if (region == Ralnevan.Region.JP) {
				// In JP only these two actions do anything; any other action is ignored.
				if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
					_handleRegistration(context, intent);
				}
				else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
					_handleMessage(context, intent);
				}
			} else if (region == Ralnevan.Region.CN) {
				// CN handles every intent as a message without checking its action.
				_handleMessage(context, intent);
			}
		} catch (SDKException e) {			
			// Fallback when ServerConfig has no region: the same routing is repeated using the
			// stored region string, and a value other than JP or CN handles nothing.
			SharedPreferences sharedPrefs = _context.getSharedPreferences("client_preferences", 0);
			String region = sharedPrefs.getString("XMPP_REGION", "CN"); // default value is CN
			if (region.equals(Ralnevan.Region.JP.name())) {
				if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
					_handleRegistration(context, intent);
				}
				else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
					_handleMessage(context, intent);
				}
			} else if (region.equals(Ralnevan.Region.CN.name())) {
				_handleMessage(context, intent);
			}
		}

	}

	/**
	 * One static listener for all receivers; setListener replaces any earlier one, and null turns
	 * in-app delivery off.
	 */
	private static RemoteNotification.RemoteNotificationListener _listener = null;

	public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
		_listener = listener;
	}

	/**
	 * Returns empty when no context has been seen, when the region is not JP, or when no id is
	 * stored; otherwise it returns the id saved by setRegistrationId.
	 */
	public static String getRegistrationId() {
		if (_context == null) {
			MLog.v(TAG,"Context == null");
			return "";
		}
		try{
			Ralnevan.Region region = ServerConfig.getInstance().getRegion();
			if (region != Ralnevan.Region.JP) {
				return "";
			}

			String registrationKey = "";

			if (_context != null) {
				SharedPreferences prefs =  _context.getSharedPreferences(PREFERENCE, 0);
				registrationKey = prefs.getString(REGISTRATION_ID_KEY, "");

				if (registrationKey.length() > 0) {
					MLog.v(TAG,"Got stored C2DM registration key.");
				} else {
					MLog.v(TAG,"No stored C2DM registration key to be recovered.");
				}
			}
			else {
				MLog.v(TAG,"Context == null");
			}
			return registrationKey;
		} catch (SDKException e) {			
			// Same lookup as the try block, but the region comes from the stored string; anything
			// other than JP returns empty.
			SharedPreferences sharedPrefs = _context.getSharedPreferences("client_preferences", 0);
			String region = sharedPrefs.getString("XMPP_REGION", "CN"); // default value is CN
			if (region.equals(Ralnevan.Region.JP.name())) {
				String registrationKey = "";

				if (_context != null) {
					SharedPreferences prefs =  _context.getSharedPreferences(PREFERENCE, 0);
					registrationKey = prefs.getString(REGISTRATION_ID_KEY, "");

					if (registrationKey.length() > 0) {
						MLog.v(TAG,"Got stored C2DM registration key.");
					} else {
						MLog.v(TAG,"No stored C2DM registration key to be recovered.");
					}
				}
				else {
					MLog.v(TAG,"Context == null");
				}
				return registrationKey;

			} else {
				return "";
			}
		}
	}

	/**
	 * Writes only in JP and does nothing elsewhere; commit writes synchronously, so a following
	 * getRegistrationId sees the new value.
	 */
	protected static void setRegistrationId(Context context, String registrationId) {
		try{
			Ralnevan.Region region = ServerConfig.getInstance().getRegion();
			if (region == Ralnevan.Region.JP) {
				SharedPreferences prefs =  context.getSharedPreferences(PREFERENCE, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(REGISTRATION_ID_KEY,registrationId);
				editor.commit();

				MLog.v(TAG, "C2DM registration key set");
			}
		} catch (SDKException e) {			
			SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", 0);
			String region = sharedPrefs.getString("XMPP_REGION", "CN"); // default value is CN
			if (region.equals(Ralnevan.Region.JP.name())) {
				SharedPreferences prefs =  context.getSharedPreferences(PREFERENCE, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(REGISTRATION_ID_KEY,registrationId);
				editor.commit();

				MLog.v(TAG, "C2DM registration key set");
			}
		}
	}

	/**
	 * The payload is queued even when nothing is shown; a status bar entry is posted only when the
	 * app icon resolves to a positive resource id and the root activity is paused.
	 */
	public static void displayStatusBarNotification(Context context, final Intent intent) {
		CharSequence appName = "";
		// Stays -1 if the package info lookup throws, which later keeps the notification from
		// being posted.
		int icon = -1;
		try {

			appName = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null?
				context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)) : "";
			icon =  context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null? context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon : -1;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A null payload, from an unknown region or an unparsable CN message, returns before
		// anything is queued.
		final RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
		if (payload == null) {
			return;
		}

		CharSequence tickerText = "";
		CharSequence contentTitle = appName;
		CharSequence contentText = "";
		final CharSequence id = payload.getId();
		tickerText = payload.getMessage();
		contentText = payload.getMessage();

		NotifacationQueue.getInstance().offer(payload);
		
		// Both conditions must hold; with the root activity active, the queued payload is the only
		// effect of this call.
		if (icon > 0 && Ralnevan.isRootActivityPaused()) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n =  new Notification(icon, tickerText, System.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the entry once the user taps it.
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Tapping opens the app's launch activity; FLAG_UPDATE_CURRENT makes an existing
			// pending intent with request code 0 take this intent's extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			n.defaults = 0;

			// The custom RemoteViews layout is used only at API level 9 and above.
			final int SDK_VERSION_GB = 9;

			int notificationLayout = 0;
			int notificationImage = 0;
			int notificationTitle = 0;
			int notificationText = 0;
			int notificationTime = 0;

			String currentDateTimeString = "";
			boolean fetchIcon = false;


			// Resource ids are looked up by name at run time; getIdentifier returns 0 for a
			// missing resource, and the check below then falls back to the plain layout.
			notificationImage = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
			notificationTitle = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
			notificationText = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
			notificationTime = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());

			// Large icon style shows the locale's default short date and time; normal style shows
			// only the time, for example 3:05 PM.
			if (STYLE_LARGEICON.equals(payload.getStyle())) {
				notificationLayout = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
				currentDateTimeString = DateFormat.getInstance().format(new Date());
			} else {
				notificationLayout = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
				@SuppressWarnings("deprecation")
				SimpleDateFormat sdfDateTime = new SimpleDateFormat("h:mm a");
				currentDateTimeString = sdfDateTime.format(new Date(System.currentTimeMillis()));
			}

			// The custom layout needs all five resources plus either an icon URL or large icon
			// style; for example, normal style with an empty icon URL uses setLatestEventInfo even
			// when the layout exists.
			if (Build.VERSION.SDK_INT >= SDK_VERSION_GB &&
				notificationLayout > 0 && notificationImage > 0 && notificationTitle > 0 && notificationText > 0 && notificationTime > 0 &&
				((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || STYLE_LARGEICON.equals(payload.getStyle()))) {

				RemoteViews contentView = null;

				contentView = new RemoteViews(context.getPackageName(), notificationLayout);

				// The app icon is shown at first in both branches; with a URL, the downloaded
				// image replaces it later.
				if (payload.getIconUrl() == null || payload.getIconUrl().length() == 0) {
					contentView.setImageViewResource(notificationImage, icon);
				}
				else {
					contentView.setImageViewResource(notificationImage, icon);
					fetchIcon = true;
				}

				contentView.setTextViewText(notificationTitle, contentTitle);
				contentView.setTextViewText(notificationText, contentText);
				contentView.setTextViewText(notificationTime, currentDateTimeString);
				n.contentView = contentView;
				n.contentIntent = pendingIntent;
			} else {
				n.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
			}

			// Notification tagged with the collapse key
			notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);

			// The download runs on its own thread after the first notify, then re-posts the same
			// notification with the same tag and id so it updates in place; FLAG_ONLY_ALERT_ONCE
			// keeps that update from alerting again.
			if (fetchIcon) {
				final Notification iconNotification = n;
				final NotificationManager iconManager = notificationManager;
				final int iconImage = notificationImage;
				new Thread() {
					@Override
					public void run() {
						Bitmap bm = _fetchImage(payload.getIconUrl());
						if (bm != null) {
							iconNotification.contentView.setImageViewBitmap(iconImage, bm);
							iconNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
							iconManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, iconNotification);
						}
						else {
							MLog.e(TAG, "Invalid icon URL: " + payload.getIconUrl());
						}
					}
				}.start();
			}

			// Reports receipt by payload id on a separate thread, and only in the branch where a
			// notification was posted.
			new Thread() {
				@Override
				public void run() {
					NotificationCountRecord.requestNotificationCenterReceived(id.toString());
				}
			}.start();
		}
	}

	/**
	 * Returns defaultValue when the key is absent or maps to null.
	 */
	private static String _getStringFromBundle(Bundle bundle, String key, String defaultValue) {
		String out = bundle.getString(key);

		if (out == null) out = defaultValue;

		return out;
	}

	/**
	 * The region here comes only from the stored XMPP_REGION string, not from ServerConfig, and an
	 * unknown value returns null. JP reads flat bundle keys, while CN parses NOTIFICATION_MESSAGE
	 * as a JSON object holding style, iconUrl, message, id and extras.
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		Bundle bundle = intent.getExtras();

		Ralnevan.Region region = null;
		SharedPreferences sharedPrefs = _context.getSharedPreferences("client_preferences", 0);
		String region_ = sharedPrefs.getString("XMPP_REGION", "CN"); // default value is CN
		if (region_.equals(Ralnevan.Region.JP.name())) {
			region = Ralnevan.Region.JP;
		}
		else if (region_.equals(Ralnevan.Region.CN.name())) {
			region = Ralnevan.Region.CN;
		}

		if (region == Ralnevan.Region.JP) {
			final String payloadMessageKey = "message";
			final String payloadStyleKey = "style";
			final String payloadSoundKey = "sound";
			final String payloadCollapseKeyKey = "collapseKey";
			final String payloadIconUrlKey = "iconUrl";
			final String payloadExtrasKey = "extras";

			String message = _getStringFromBundle(bundle, payloadMessageKey, "");
			String style = _getStringFromBundle(bundle, payloadStyleKey, STYLE_NORMAL);
			String sound = _getStringFromBundle(bundle, payloadSoundKey, "");
			String collapseKey = _getStringFromBundle(bundle, payloadCollapseKeyKey, "");
			String iconUrl = _getStringFromBundle(bundle, payloadIconUrlKey, "");
			Bitmap downloadedImage = null;

			Map<String,String> extras = new HashMap<String,String>();

			RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
			payload.setStyle(style);
			payload.setCollapseKey(collapseKey);
			payload.setIconUrl(iconUrl);
			payload.setSound(sound);

			try {
				// Extras arrive as a JSON object string, and each value is flattened with
				// optString, so {"a":1} becomes a mapped to "1". A parse error leaves extras empty
				// but still returns the payload.
				JSONObject e = new JSONObject(_getStringFromBundle(bundle, payloadExtrasKey, "{}"));
				Iterator<String> keys = e.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					String val = e.optString(key);
					if (val != null) {
						extras.put(key, val);
					}
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			payload.setExtras(extras);

			return payload;
		}
		else if (region == Ralnevan.Region.CN) {
			final String payloadMessageKey = "NOTIFICATION_MESSAGE";
			final String payloadCollapseKeyKey = "NOTIFICATION_ID";

			String message = _getStringFromBundle(bundle, payloadMessageKey, "");
			String collapseKey = _getStringFromBundle(bundle, payloadCollapseKeyKey, "");

			try {
				// A message that is not a JSON object makes the CN branch return null, so no
				// notification follows.
				JSONObject obj = new JSONObject(message);
				String style = obj.optString("style", STYLE_NORMAL);
				String iconUrl = obj.optString("iconUrl", "");
				String msg = obj.optString("message", "");
				String id = obj.optString("id", "");

				// The payload is constructed from the raw JSON text; the shown message is then set
				// from its inner message field.
				RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
				payload.setStyle(style);
				payload.setMessage(msg);
				payload.setCollapseKey(collapseKey);
				payload.setIconUrl(iconUrl);
				payload.setId(id);

				Map<String,String> extras = new HashMap<String,String>();

				try {
					// A bad extras value only empties the extras map; the rest of the payload is
					// still returned.
					JSONObject e = new JSONObject(obj.optString("extras", "{}"));
					Iterator<String> keys = e.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						String val = e.optString(key);
						if (val != null) {
							extras.put(key, val);
						}
					}

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				payload.setExtras(extras);

				return payload;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void _showAlert(Context context, String message) {
		if (context != null) {
			AlertDialog alertDialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity()).create();
			alertDialog.setTitle(TAG);
			alertDialog.setMessage(message);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int wich) {
					}
				});

			alertDialog.show();
		}
	}


	/**
	 * Error and unregistered are checked first, so an intent carrying both an error and a
	 * registration_id stores nothing.
	 */
	private void _handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
			MLog.e(TAG, "Error on registration:" + intent.getStringExtra("error"));
		}
		else if (intent.getStringExtra("unregistered") != null) {
			MLog.v(TAG, "Unregistered.");
		}
		else if (registration != null) {
			setRegistrationId(context, registration);

			MLog.d(TAG, "Registration ID set: " + registration);
		}
	}

	/**
	 * With a current, unfinished activity the queue's scheduleView is called and the listener is
	 * notified; otherwise the status bar path runs.
	 */
	private void _handleMessage(Context context, Intent intent) {
		Activity activity = Ralnevan.getCurrentActivity();

		if (activity != null && !activity.isFinishing()) {
			NotifacationQueue.getInstance().scheduleView();
			_notificationOccurred(context, intent);
		} else {
			C2DMBaseReceiver.displayStatusBarNotification(context, intent);
		}
	}

	private void _notificationOccurred(Context context, Intent intent) {
		_notifyListenersOfReceive(context, intent);
	}

	// Downloads the image at the given URL; returns null on failure
	private static Bitmap _fetchImage(String urlStr) {
		// The inner handler catches malformed URLs and the outer one catches any other failure; bm
		// also stays null when decodeStream cannot decode the bytes.
		Bitmap bm = null;
		try {
			try {
				URL imageURL = new URL(urlStr);

				HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
			} catch(MalformedURLException me) {
				MLog.e(TAG, "Image URL is malformed: " + urlStr);
				me.printStackTrace();
			}
		} catch (Exception ex) {
			MLog.e(TAG, "Image not found at URL: " + urlStr);
			ex.printStackTrace();
		}

		return bm;
	}

	private static void _notifyListenersOfReceive(Context context, Intent intent) {
		// Without a listener, an in-app message is dropped here and no status bar entry is made
		// for it.
		if (_listener != null) {
			_listener.handleReceive(context, intent);
		}
	}

	/**
	 * A JP payload without a style and a CN JSON without one both default to STYLE_NORMAL, so only
	 * largeIcon selects the large layout.
	 */
	public final static String STYLE_NORMAL = "normal";
	public final static String STYLE_LARGEICON = "largeIcon";

}
