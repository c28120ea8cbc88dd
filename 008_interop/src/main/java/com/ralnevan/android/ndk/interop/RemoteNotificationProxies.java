/*
 * Forwards results of three RemoteNotification callbacks to native code. Each proxy stores two
 * longs at construction. It passes them unchanged, with the status, error and any result, to its
 * paired static native method. The outcome therefore reaches native code on whatever thread fired
 * the callback.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;

public class RemoteNotificationProxies {

    public static class getRemoteNotificationsEnabledCallback_Proxy implements RemoteNotification.IGetRemoteNotificationsEnabledCallback {
        private static final String TAG = "getRemoteNotificationsEnabledCallback_Proxy";

        public getRemoteNotificationsEnabledCallback_Proxy(long pCallback, long pResult) {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * The enabled flag is a primitive boolean, so it always arrives as true or false rather
         * than null.
         */
        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean result) {
            getRemoteNotificationsEnabledCallback(pCallback, pResult, status, error, result);
        }

        private long pCallback;
        private long pResult;
    }

    public static native void getRemoteNotificationsEnabledCallback(
            final long pCallback, final long pResult,
            final SimpleAPIStatus status,
            final com.ralnevan.global.android.lang.Error error,
            final boolean result);

    /**
     * The set operation reports no result, only status and error, so its native method takes four
     * arguments.
     */
    public static class setRemoteNotificationsEnabledCallback_Proxy implements RemoteNotification.ISetRemoteNotificationsEnabledCallback {
        private static final String TAG = "setRemoteNotificationsEnabledCallback_Proxy";

        public setRemoteNotificationsEnabledCallback_Proxy(long pCallback, long pResult) {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
            setRemoteNotificationsEnabledCallback(pCallback, pResult, status, error);
        }

        private long pCallback;
        private long pResult;
    }

    public static native void setRemoteNotificationsEnabledCallback(
            final long pCallback, final long pResult,
            final SimpleAPIStatus status,
            final com.ralnevan.global.android.lang.Error error);

	/**
	 * Unlike the two proxies above, this one implements its interface through a method named a, so
	 * callers of the interface reach it by that name rather than onComplete.
	 */
	public static class sendToUserCallback_Proxy implements RemoteNotification.ISendToUserCallback {
		private static final String TAG = "sendToUserCallback_Proxy";

		public sendToUserCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		/**
		 * The RemoteNotificationResponse reference is forwarded as given, with no null check and
		 * no copy.
		 */
		public void a(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, RemoteNotificationResponse result) {
			sendToUserCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}
	
	/**
	 * Bound through JNI; an UnsatisfiedLinkError here would escape from a.
	 */
	public static native void sendToUserCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final RemoteNotificationResponse result);
}
