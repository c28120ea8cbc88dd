package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * The Profanity controller provides a method by which applications can flag
 * text which should not be displayed in the application due to its profanity
 * content.
 *
 */
public final class Profanity {
	/** The namespace. */
	private static final String NAMESPACE = "Social.Common.Profanity";

	/** The tag string. */
	private static final String TAG = "Profanity";

	/**
	 * Returns a flag indicating if the given text has profane content and
	 * should not be allowed within the application.
	 *
	 * @param text
	 *            The text to check for profanity content
	 */
	public static void checkProfanity(String text, OnCheckProfanityComplete onFinishedHandler) {
		// The id is taken before the text check, because the check here never fails.
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);

		// Null text is not rejected; it is sent as an empty string and checked like any other
		// text.
		if (text == null) {
			text = "";
		}

		try {
			JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY.ordinal());
			jsonObj.put("text", text);

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			// A failure while building or sending is only logged, and the handler gets no call
			// from this method.
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Defines the callback interface for the checkProfanity completion events. 
	 */
	public static interface OnCheckProfanityComplete {
		
		/**
		 * Invoked when checkProfanity is called, with an indication if the text had profanity or not.
		 * @param result true if the text has profane content and should not be allowed.
		 */
		public void onSuccess(boolean result);
		
		/**
		 * Invoked when checkProfanity returns an error.
		 * @param e the error object related to the failure.
		 */
		public void onError(Error e);
	}
}
