/*
 * Bridges two RalnevanImpl string callbacks and one notification observer to native code. The
 * proxies forward their stored longs, with status, error and String result, to native methods. The
 * observer helpers wrap a native value in a Java callback and hand it to
 * NotificationCenter.__private.a. Each event then comes back through
 * MBRalnevanUIVisibleNotification_Post.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;

public class RalnevanProxies {

	public static class getRalnevanVendorIdCallback_Proxy implements RalnevanImpl.IGetRalnevanVendorIdCallback {
		private static final String TAG = "getRalnevanVendorIdCallback_Proxy";

		public getRalnevanVendorIdCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		/**
		 * The callback method is named a because the implemented interface declares it so; the
		 * String result is passed through with no null check.
		 */
		public void a(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String result) {
			getRalnevanVendorIdCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getRalnevanVendorIdCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final String result);

	public static class getSDKVersionCallback_Proxy implements RalnevanImpl.IGetSDKVersionCallback {
		private static final String TAG = "getSDKVersionCallback_Proxy";

		public getSDKVersionCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void a(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String result) {
			getSDKVersionCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getSDKVersionCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final String result);

		/**
		 * cbPtr is captured by the anonymous callback and reused for every event it receives. The
		 * callback object is not kept here, so the remove call below works from id alone.
		 */
		public static void MBRalnevanUIVisibleNotification_AddObserver(final long cbPtr, final long id, final String name) {
			NotificationCenter.__private.IRalnevanNotificationObserverCallback ralnevanCallback = new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {
				// This id parameter shadows the outer id, so the value posted is the one supplied
				// with each event, not necessarily the one given at registration.
				public void a(final long id, final Object payload) {
					MBRalnevanUIVisibleNotification_Post(cbPtr, id, payload);
				}
			};
			NotificationCenter.__private.a(id, name, ralnevanCallback);
		}
		
		/**
		 * Passes only the id to NotificationCenter.__private.a; no cbPtr is involved.
		 */
		public static void MBRalnevanUIVisibleNotification_RemoveObserver(long id) {
			NotificationCenter.__private.a(id);
		} 

		public static native void MBRalnevanUIVisibleNotification_Post(final long cbPtr, final long id, final Object payload);
}
