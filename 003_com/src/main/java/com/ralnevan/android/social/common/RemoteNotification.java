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
 * Static facade over C2DMBaseReceiver and the native social API bridge. It cannot be instantiated.
 */
public class RemoteNotification
{
	private static final String TAG = "RemoteNotification";

	/**
	 * namespace corresponding to this module
	 */
	private static final String NAMESPACE = "Social.Common.RemoteNotification";

	private RemoteNotification()
	{
	}

	/**
	 * Sets the handler for Remote Notifications.
	 */
	public static void setListener(RemoteNotificationListener listener)
	{
		C2DMBaseReceiver.setListener(listener);
	}
	
	/**
	 * Retrieves a RemoteNotificationPayload instance based on the incoming Intent.
	 * 
	 * @return Returns the RemoteNotificationPayload intent if the intent contains a payload attached to it. Null otherwise.
	 * @param intent Incoming Intent. It should be retrieved from the provided RemoteNotificationListener.handleReceive implementation.
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent)
	{
		return C2DMBaseReceiver.extractPayloadFromIntent(intent);
	}

	/**
	 * Issues a status bar notification for the given intent.
	 * 
	 * @param context Context used to retrieve the required services: NotificationManager.
	 * @param intent Intent retrieved from RemoteNotificationListener.handleReceive event.
	 */
	public static void displayStatusBarNotification(Context context, Intent intent)
	{
		C2DMBaseReceiver.displayStatusBarNotification(context, intent);
	}

	/**
	 * Only the CN region sends anything. For TW only a debug line is logged, and any other region
	 * does nothing, so onComplete is never called in either case.
	 */
	public static void send(String recipientId, RemoteNotificationPayload payload, OnSendComplete onComplete)
	{
		if (GlobalVAR.REGION == Ralnevan.Region.CN)
		{
			// The callback is registered before the request is built. If serialization fails, the
			// entry stays registered and onComplete is never invoked.
			int requestID = CallbackRegistry.getInstance().push(onComplete);

			try
			{
				JSONObject json = new JSONObject();
				// The id is sent as a string so the native side can route its reply back through
				// CallbackRegistry.
				json.put("request_id", Integer.toString(requestID));
				json.put("namespace", NAMESPACE);
				// The method is sent as an enum ordinal, so reordering SocialAPIs changes the wire
				// value.
				json.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal());
				json.put("recipientId", recipientId);
				// A null payload throws NullPointerException here, and the catch block logs it as
				// a serialization error.
				json.put("payload", payload.toJsonObject());

				MLog.v(TAG, "sending social api request:" + json.toString());
				// The request is passed as one JSON string through JNI. The result arrives later
				// through the registered callback.
				JNIProxy.sendSocialAPIRequest(json.toString());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "json serialize error:", ex);
			}
		}
		else if (GlobalVAR.REGION == Ralnevan.Region.TW)
		{
			Log.d(TAG, "TW Not Support RemoteNofication");
		}

	}

	/**
	 * Checks whether remote notifications are enabled for this device.
	 * 
	 * @param onComplete Callback receiving an error or whether remote notifications are enabled or not.
	 */
	public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete onComplete)
	{
		// Same region rule as send: CN only, TW just logs, and no callback fires outside CN.
		if (GlobalVAR.REGION == Ralnevan.Region.CN)
		{
			// As in send, a failure after this push leaves the callback registered and uncalled.
			int requestID = CallbackRegistry.getInstance().push(onComplete);

			try
			{
				JSONObject json = new JSONObject();
				json.put("request_id", Integer.toString(requestID));
				json.put("namespace", NAMESPACE);
				json.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal());

				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "json serialize error:", ex);
			}
		}
		else if (GlobalVAR.REGION == Ralnevan.Region.TW)
		{
			Log.d(TAG, "TW Not Support RemoteNofication");
		}

	}

	/**
	 * Enables/Disables remote notifications.
	 * 
	 * @param enabled Flag indicating whether remote notifications should be enabled or not.
	 * @param onComplete Callback receiving an error or success.
	 */
	public static void setRemoteNotificationsEnabled(boolean enabled, OnSetRemoteNotificationsEnabledComplete onComplete)
	{
		// Same region rule as send: CN only, TW just logs, and no callback fires outside CN.
		if (GlobalVAR.REGION == Ralnevan.Region.CN)
		{
			int requestID = CallbackRegistry.getInstance().push(onComplete);

			try
			{
				JSONObject json = new JSONObject();
				json.put("request_id", Integer.toString(requestID));
				json.put("namespace", NAMESPACE);
				json.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal());
				// Stored as a JSON boolean, not a string.
				json.put("enabled", enabled);

				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "json serialize error:", ex);
			}
		}
		else if (GlobalVAR.REGION == Ralnevan.Region.TW)
		{
			Log.d(TAG, "TW Not Support RemoteNofication");
		}
	}

	/**
	 * Callback receiving success or error information about a remote notification token update.
	 */
	public interface OnUpdateRemoteNotificationTokenComplete
	{

		public abstract void onSuccess();

		public abstract void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback receiving whether remote notifications are enabled.
	 */
	public interface OnGetRemoteNotificationsEnabledComplete
	{

		/**
		 * Called when the enabled status is retrieved.
		 * 
		 * @param enabled Are remote notifications enabled for this device?
		 */
		public abstract void onSuccess(boolean enabled);

		/**
		 * Called when there is an error in the request to retrieve whether remote notifications are enabled.
		 * 
		 * @param error Contains error information about why this request failed.
		 */
		public abstract void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback receiving success or error information about the request to send a Remote Notification.
	 */
	public interface OnSendComplete
	{

		/**
		 * Called when the remote notification request has completed.
		 * 
		 * @param response Contains information about the success or failure.
		 */
		public abstract void onSuccess(RemoteNotificationResponse response);

		/**
		 * Called when there is an error in the request to send the remote notification.
		 * 
		 * @param error Contains error information about why this request failed.
		 */
		public abstract void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback receiving success or error information about the request to enable/disable remote notification support.
	 */
	public interface OnSetRemoteNotificationsEnabledComplete
	{

		/**
		 * Called when the remote notification enabled status has been successfully applied for this device.
		 */
		public abstract void onSuccess();

		/**
		 * Called when there is an error in the request to enable/disable remote notifications.
		 * 
		 * @param error Contains error information about why this request failed.
		 */
		public abstract void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Remote Notification Listener interface to be implemented by the developer in order to handle incoming Remote Notifications.<br>
	 */
	public interface RemoteNotificationListener
	{
		/**
		 * Called when a new remote notification needs handling.
		 * 
		 * @param context
		 *            Describes the context of the application at the time of receiving the intent
		 * @param intent
		 *            Intent that communicates to the developer that there is a remote notification
		 *            to handle.
		 */
		void handleReceive(Context context, Intent intent);

	}
}
