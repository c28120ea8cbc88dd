package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Static entry points for remote notifications. Listener, intent decoding and status bar display
 * are handed to C2DMBaseReceiver, while send and the enabled flag go through the JSON request
 * path.
 */
public class RemoteNotification
{
	/** The tag string. */
	private static final String TAG = "RemoteNotification";

	/** The namespace. */
	private static final String NAMESPACE = "Social.Common.RemoteNotification";

	/**
	 * All members are static, so the class is not meant to be instantiated.
	 */
	private RemoteNotification() {}

	public static void setListener(RemoteNotificationListener listener)
	{
		C2DMBaseReceiver.setListener(listener);
	}

	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent)
	{
		return C2DMBaseReceiver.extractPayloadFromIntent(intent);
	}

	public static void displayStatusBarNotification(Context context, Intent intent)
	{
		C2DMBaseReceiver.displayStatusBarNotification(context, intent);
	}

	/**
	 * The payload must be non-null, because toJsonObject is called on it inside the try. A null
	 * payload ends in a logged exception, with no call to the handler from here.
	 */
	public static void send(String recipientId, RemoteNotificationPayload payload, OnSendComplete onFinishedHandler) {
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);

		try
		{
			JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal());
			// Key spellings differ across this request ("recipientId" next to "request_id"); keep
			// each exactly as written. A null recipientId leaves the key out, since org.json's put
			// removes a key for a null value.
			jsonObj.put("recipientId", recipientId);
			jsonObj.put("payload", payload.toJsonObject());

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete onFinishedHandler) {
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);

		try
		{
			JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			// Only the routing fields are sent; this request carries no arguments.
			jsonObj.put("method", SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal());

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	public static void setRemoteNotificationsEnabled(boolean enabled, OnSetRemoteNotificationsEnabledComplete onFinishedHandler) {
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);

		try
		{
			JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal());
			// Sent as a JSON boolean, not as a string.
			jsonObj.put("enabled", enabled);

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Success delivers the RemoteNotificationResponse describing the notification that was sent.
	 */
	public static interface OnSendComplete {

		/**
         * Invoked when the send operation succeeds.
         * @param resp the RemoteNotificationResponse object that send returned.
         */
		public void onSuccess(RemoteNotificationResponse resp);
		/**
         * Invoked when the send operation fails.
         * @param error the error object related to the exception.
         */
		public void onError(Error error);
	}

    public static interface OnGetRemoteNotificationsEnabledComplete {

        /**
         * Invoked when the getRemoteNotificationsEnabled operation succeeds.
         * @param enabled the boolean which expresses whether notifications is enabled.
         */
        public void onSuccess(boolean enabled);
        /**
         * Invoked when the getRemoteNotificationsEnabled operation fails.
         * @param error the error object related to the exception.
         */
        public void onError(Error error);
    }

    public static interface OnSetRemoteNotificationsEnabledComplete {

        /**
         * Invoked when the setRemoteNotificationsEnabled operation succeeds.
         */
        public void onSuccess();
        /**
         * Invoked when the setRemoteNotificationsEnabled operation fails.
         * @param error the error object related to the exception.
         */
        public void onError(Error error);
    }

    public static interface OnUpdateRemoteNotificationTokenComplete {

        /**
         * Invoked when the updateRemoteNotificationToken operation succeeds.
         */
        public void onSuccess();
        /**
         * Invoked when the updateRemoteNotificationToken operation fails.
         * @param error the error object related to the exception.
         */
        public void onError(Error error);
    }

    /**
     * The interface for the RemoteNotification Listeners.
     */
    public static interface RemoteNotificationListener {

        /**
         * Invoked when the handleReceive callback is triggered.
         * @param context 		 an Android context.
         * @param intent 		 an Android Intent.
         */
    	public void handleReceive(Context context, Intent intent);
    }

}
