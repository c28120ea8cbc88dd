package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * This class is used for handling Ralnevan remote notification.
 *
 * Listener registration, payload extraction and status bar display are delegated
 * to C2DMBaseReceiver. The social API requests are only sent in the CN and TW regions.
 */

public class RemoteNotification {
	private static final String TAG = "RemoteNotification";
	private static final String NAMESPACE = "Social.Common.RemoteNotification";


	/**
	 * Receives broadcast intents; the one registered instance is kept by C2DMBaseReceiver, so a
	 * second setListener replaces the first.
	 */
	public interface RemoteNotificationListener {
		void handleReceive(Context context, Intent intent);
	}

	private RemoteNotification() {
		// prevent instances creation, 私有构造函数
	}

	/**
	 * Note, only one listener can be set.
	 * 
	 * @param listener
	 */
	public static void setListener(RemoteNotificationListener listener) {
		// Delegates storage entirely to C2DMBaseReceiver; this class holds no listener state of
		// its own.
		C2DMBaseReceiver.setListener(listener);
	}

	/**
	 * Parse the payload from Intent
	 * 
	 * @param intent
	 *            the intent from broadcast-receiver
	 * @return the payload carried by the intent
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		return C2DMBaseReceiver.extractPayloadFromIntent(intent);
	}

	/**
	 * Display status bar notification for the payload
	 * 
	 * @param context
	 * @param intent
	 */
	public static void displayStatusBarNotification(Context context, Intent intent) {
		C2DMBaseReceiver.displayStatusBarNotification(context, intent);
	}

	/**
	 * This method sends a Ralnevan remote notification to a user
	 * 
	 * @param recipientId
	 *            recipientId of a user
	 * @param payload
	 *            Data to pass into an application if a user acts on the remote notification
	 * @param onComplete
	 *            onSuccess: Callback for success
	 *            onError: Callback for error
	 */
	public static void send(String recipientId, RemoteNotificationPayload payload, OnSendComplete onComplete) {
		// Outside CN and TW the call returns without pushing the callback, so onComplete never
		// fires at all, neither onSuccess nor onError.
		if (GlobalVAR.REGION == Ralnevan.Region.CN || GlobalVAR.REGION == Ralnevan.Region.TW) {
			// The callback is pushed before the JSON is built, and the catch below does not remove
			// it. If serialization fails, the callback stays registered and is never invoked.
			int request_id = CallbackRegistry.getInstance().push(onComplete);

			try {
				JSONObject jsonObject = new JSONObject();

				// The id is sent as a string; the reply is matched back to the registry entry by
				// this id.
				jsonObject.put("request_id", Integer.toString(request_id));
				jsonObject.put("namespace", NAMESPACE);
				// The method is sent as the enum's ordinal, so reordering SocialAPIs changes the
				// wire value.
				jsonObject.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal());
				jsonObject.put("recipientId", recipientId);
				// A null payload throws here; the catch logs it and the request is never sent.
				jsonObject.put("payload", payload.toJsonObject());

				MLog.v(TAG, "sending social api request:" + jsonObject.toString());
				JNIProxy.sendSocialAPIRequest(jsonObject.toString());

			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}

	/**
	 * This method checks if remote notifications has been enabled.
	 * 
	 * @param onComplete
	 *            onSuccess: Callback for success
	 *            onError: Callback for error
	 */
	public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete onComplete) {
		// Same region gate as send: in other regions the callback is silently dropped.
		if (GlobalVAR.REGION == Ralnevan.Region.CN || GlobalVAR.REGION == Ralnevan.Region.TW) {
			int request_id = CallbackRegistry.getInstance().push(onComplete);

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("request_id", Integer.toString(request_id));
				jsonObject.put("namespace", NAMESPACE);
				jsonObject.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal());

				MLog.v(TAG, "sending social api request:" + jsonObject.toString());
				JNIProxy.sendSocialAPIRequest(jsonObject.toString());

			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}

	/**
	 * This method enables remote notifications to be sent to user.
	 * 
	 * @param enabled
	 *            true to enable and false to disable the setting
	 * @param onComplete
	 *            onSuccess: Callback for success
	 *            onError: Callback for error
	 */
	public static void setRemoteNotificationsEnabled(boolean enabled,  OnSetRemoteNotificationsEnabledComplete onComplete) {
		// Same region gate and callback lifetime as send; the enabled flag is sent as a JSON
		// boolean.
		if (GlobalVAR.REGION == Ralnevan.Region.CN || GlobalVAR.REGION == Ralnevan.Region.TW) {
			int request_id = CallbackRegistry.getInstance().push(onComplete);

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("request_id", Integer.toString(request_id));
				jsonObject.put("namespace", NAMESPACE);
				jsonObject.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal());
				jsonObject.put("enabled", enabled);

				MLog.v(TAG, "sending social api request:" + jsonObject.toString());
				JNIProxy.sendSocialAPIRequest(jsonObject.toString());

			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
		}
	}

	/**
	 * Matching interfaces for the asynchronous social API replies, keyed through CallbackRegistry.
	 */
	public interface OnSendComplete {
		void onSuccess(RemoteNotificationResponse response);

		void onError(com.ralnevan.android.Error error);
	}

	public interface OnSetRemoteNotificationsEnabledComplete {
		void onSuccess();

		void onError(com.ralnevan.android.Error error);
	}

	public interface OnGetRemoteNotificationsEnabledComplete {
		void onSuccess(boolean enabled);
		void onError(com.ralnevan.android.Error error);
	}

	public interface OnUpdateRemoteNotificationTokenComplete {
		void onSuccess();

		void onError(com.ralnevan.android.Error error);
	}

}
