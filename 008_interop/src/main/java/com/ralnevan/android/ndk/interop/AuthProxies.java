/*
 * Connects Auth completion callbacks and NotificationCenter events to native code. Three nested
 * proxies implement Auth callback interfaces and forward the status, the error and any token to
 * static native methods, together with the two longs they were built with. Each of the four
 * notification kinds has an AddObserver, a RemoveObserver and a native Post method. AddObserver
 * passes NotificationCenter.__private.a an observer ID, a name and an anonymous observer that
 * captures cbPtr. Whenever that observer is invoked, it calls the matching Post with cbPtr, the
 * observer ID it was handed and the notification object.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Auth;

public class AuthProxies {
	// //////////////////////////////////////////////////////////////////////////
	// Callbacks
	// //////////////////////////////////////////////////////////////////////////

	public static native void authorizeTokenCallback(long callback, long context, SimpleAPIStatus status, Error err,
													 String result);

	/**
	 * The upgrade results report a CancelableAPIStatus and carry nothing beyond status and error,
	 * unlike the token callback, which also carries a String.
	 */
	public static native void executeUserUpgradeCallback(long callback, long context, CancelableAPIStatus status,
			Error err);

	public static native void executeUserUpgradeWithParamsCallback(long callback, long context,
			CancelableAPIStatus status, Error err);


	public static class authorizeTokenCallback_Proxy implements Auth.IAuthorizeTokenCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "authorizeTokenCallback_Proxy";

		/**
		 * Both longs are opaque here: stored once, never changed, and passed back as they are,
		 * with pResult in the native context position.
		 */
		public authorizeTokenCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String token) {
			authorizeTokenCallback(pCallback, pResult, status, error, token);
		}
	}

	public static class executeUserUpgradeCallback_Proxy implements Auth.IExecuteUserUpgradeCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "executeUserUpgradeCallback_Proxy";

		public executeUserUpgradeCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
			executeUserUpgradeCallback(pCallback, pResult, status, error);
		}
	}

	public static class executeUserUpgradeWithParamsCallback_Proxy implements Auth.IExecuteUserUpgradeWithParamsCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "executeUserUpgradeWithParamsCallback_Proxy";

		public executeUserUpgradeWithParamsCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

        /**
         * This proxy's interface method is named a rather than onComplete, but it forwards the
         * same way as the other proxies.
         */
        @Override
        public void a(CancelableAPIStatus cancelableAPIStatus, com.ralnevan.global.android.lang.Error error) {
            executeUserUpgradeWithParamsCallback(pCallback, pResult, cancelableAPIStatus, error);
        }
    }


	// //////////////////////////////////////////////////////////////////////////
	//
	// Notifications
	//
	// //////////////////////////////////////////////////////////////////////////

	public static void MBUserSessionReestablishedNotification_AddObserver(final long cbPtr,
			final long observerID, final String name) {
		// cbPtr and observerID are declared final so the anonymous observer can capture cbPtr, and
		// every invocation of that observer reuses the same cbPtr value.
		NotificationCenter.__private.a(observerID,
				name, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

					@Override
					public void a(long observerId, Object notification) {
						// Forwards the observerId argument given to this call, not the observerID
						// captured in AddObserver, so native code receives whatever ID the caller
						// of a supplies.
						AuthProxies.MBUserSessionReestablishedNotification_Post(cbPtr, observerId, notification);
					}
				});
	}

	/**
	 * Takes only the observer ID; the name and cbPtr given when the observer was added are not
	 * passed here.
	 */
	public static void MBUserSessionReestablishedNotification_RemoveObserver(long observerId) {
		NotificationCenter.__private.a(observerId);
	}

	/**
	 * The notification arrives as a plain Object, and Java casts nothing and checks nothing for
	 * null before this native call.
	 */
	public static native void MBUserSessionReestablishedNotification_Post(long cbPtr, long observerId,
			Object notification);

	/**
	 * Follows the same pattern as the session-reestablished observer and differs only in which
	 * native Post method the observer calls.
	 */
	public static void MBUserLoginNotification_AddObserver(final long cbPtr, final long observerID,
			final String name) {
		NotificationCenter.__private.a(observerID,
				name, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

					@Override
					public void a(long observerId, Object notification) {

						AuthProxies.MBUserLoginNotification_Post(cbPtr, observerId, notification);
					}
				});
	}

	public static void MBUserLoginNotification_RemoveObserver(long observerId) {
		NotificationCenter.__private.a(observerId);
	}

	public static native void MBUserLoginNotification_Post(long cbPtr, long observerId, Object notification);

	/**
	 * Same shape again; this observer routes to MBUserLogoutNotification_Post.
	 */
	public static void MBUserLogoutNotification_AddObserver(final long cbPtr, final long observerID,
			final String name) {
		NotificationCenter.__private.a(observerID,
				name, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

					@Override
					public void a(long observerId, Object notification) {

						AuthProxies.MBUserLogoutNotification_Post(cbPtr, observerId, notification);
					}
				});
	}

	public static void MBUserLogoutNotification_RemoveObserver(long observerId) {
		NotificationCenter.__private.a(observerId);
	}

	public static native void MBUserLogoutNotification_Post(long cbPtr, long observerId, Object notification);

	/**
	 * Same shape; this observer routes to MBUserGradeUpgradeNotification_Post with the captured
	 * cbPtr.
	 */
	public static void MBUserGradeUpgradeNotification_AddObserver(final long cbPtr, final long observerID,
			final String name) {
		NotificationCenter.__private.a(observerID,
				name, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

					@Override
					public void a(long observerId, Object notification) {

						AuthProxies.MBUserGradeUpgradeNotification_Post(cbPtr, observerId, notification);
					}
				});
	}

	public static void MBUserGradeUpgradeNotification_RemoveObserver(long observerId) {
		NotificationCenter.__private.a(observerId);
	}

	public static native void MBUserGradeUpgradeNotification_Post(long cbPtr, long observerId, Object notification);
}
