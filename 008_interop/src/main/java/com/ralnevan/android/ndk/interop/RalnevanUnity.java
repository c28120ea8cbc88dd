/*
 * Declares native login callbacks and relays string messages from Java to Unity game objects,
 * logging each one before sending it.
 */
package com.ralnevan.android.ndk.interop;

import android.app.Activity;
import android.util.Log;

import com.ralnevan.global.android.data.User;
import com.unity3d.player.UnityPlayer;

public class RalnevanUnity {
	private static final String TAG = "RalnevanUnity";
	private static Activity mActivity;

	static {
		mActivity = null;
	}
	
	public static native void callback_login_onError(final com.ralnevan.global.android.lang.Error error, final boolean isCacnel, final long pCallback, final long pResult);
	public static native void callback_login_onCancel(final boolean isCacnel, final long pCallback, final long pResult);
	public static native void callback_login_onComplete(final User user, final boolean isCacnel, final long pCallback, final long pResult);
	/**
	 * gameObject, method and message are forwarded in the same order to
	 * UnityPlayer.UnitySendMessage. A null argument is logged as the text null because string
	 * concatenation accepts it.
	 */
	public static void UnitySendMessageProxy(final String gameObject, final String method, final String message) {
		Log.i(TAG, "AKB UnitySendMessage (Java Proxy): " + gameObject + "." + method + "('" + message + "');");
		UnityPlayer.UnitySendMessage(gameObject, method, message );
	}
}
