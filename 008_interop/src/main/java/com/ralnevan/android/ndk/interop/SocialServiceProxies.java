/*
 * Connects the Service callbacks for login, logout, promotions and balance to native code, plus an
 * observer for balance update notifications. Each of the six proxies keeps two longs from its
 * constructor and forwards them unchanged, with the status and error, to a static native method
 * declared further down. The status type varies: CancelableAPIStatus for both logins,
 * DismissableAPIStatus for promotions, SimpleAPIStatus otherwise. The observer helpers register a
 * Java callback through NotificationCenter.__private.a, and each event is posted back via
 * MBBalanceUpdateNotification_Post.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Service;

public class SocialServiceProxies {

	/**
	 * The status is a CancelableAPIStatus, so the native side receives that type rather than the
	 * SimpleAPIStatus used by logout.
	 */
	public static class executeLoginCallback_Proxy implements Service.IExecuteLoginCallback {
		private static final String TAG = "executeLoginCallback_Proxy";

		public executeLoginCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}

		public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
			executeLoginCallback(pCallback, pResult, status, error);
		}

		private long pCallback;
		private long pResult;
	}

	/**
	 * Same shape as executeLoginCallback_Proxy but implements a separate interface and calls a
	 * separate native method, so the two results cannot be confused.
	 */
	public static class executeLoginWithParamsCallback_Proxy implements Service.IExecuteLoginWithParamsCallback {
		private static final String TAG = "executeLoginWithParamsCallback_Proxy";

		public executeLoginWithParamsCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}

		public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
			executeLoginWithParamsCallback(pCallback, pResult, status, error);
		}

		private long pCallback;
		private long pResult;
	}

	public static class executeLogoutCallback_Proxy implements Service.IExecuteLogoutCallback {
		private static final String TAG = "executeLogoutCallback_Proxy";

		public executeLogoutCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}

		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
			executeLogoutCallback(pCallback, pResult, status, error);
		}

		private long pCallback;
		private long pResult;
	}

	/**
	 * The only proxy here whose callback method is named a, as its interface requires; its status
	 * type is DismissableAPIStatus.
	 */
	public static class showPromotionsCallback_Proxy implements Service.IShowPromotionsCallback {
		private static final String TAG = "showPromotionsCallback_Proxy";

		public showPromotionsCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void a(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
			showPromotionsCallback(pCallback, pResult, status, error);
		}
		private long pCallback;
		private long pResult;
	}

	public static class showBalanceButtonCallback_Proxy implements Service.IShowBalanceButtonCallback {
		private static final String TAG = "showBalanceButtonCallback_Proxy";

		public showBalanceButtonCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
			showBalanceButtonCallback(pCallback, pResult, status, error);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static class getCurrentBalanceDetailsCallback_Proxy implements Service.IGetCurrentBalanceDetailsCallback {
		private static final String TAG = "getCurrentBalanceDetailsCallback_Proxy";

		public getCurrentBalanceDetailsCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		/**
		 * The four extra values arrive positionally as arg0 to arg3 and are forwarded in the same
		 * order. The native implementation must match this exact signature, an int followed by
		 * three Strings, or JNI linkage fails with UnsatisfiedLinkError.
		 */
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, int arg0, String arg1, String arg2, String arg3) {
			getCurrentBalanceDetailsCallback(pCallback, pResult, status, error, arg0, arg1, arg2, arg3);
		}
		
		private long pCallback;
		private long pResult;
	}
	
	/**
	 * The native methods are grouped after all the proxies rather than beside each one. JNI binds
	 * them by class, name and signature, so their position within the class makes no difference.
	 */
	public static 	  native void executeLoginCallback(
						final long pCallback, final long pResult,
						final CancelableAPIStatus status,
						final com.ralnevan.global.android.lang.Error error);

	public static     native void executeLoginWithParamsCallback(
						final long pCallback, final long pResult,
						final CancelableAPIStatus status,
						final com.ralnevan.global.android.lang.Error error);

	public static     native void executeLogoutCallback(
						final long pCallback, final long pResult,
						final SimpleAPIStatus status,
						final com.ralnevan.global.android.lang.Error error);

	public static 	  native void showPromotionsCallback(
						final long pCallback, final long pResult,
						final DismissableAPIStatus status,
						final com.ralnevan.global.android.lang.Error error);

	public static     native void showBalanceButtonCallback(
						final long pCallback, final long pResult,
						final SimpleAPIStatus status,
						final com.ralnevan.global.android.lang.Error error);

	public static     native void getCurrentBalanceDetailsCallback(
						final long pCallback, final long pResult,
						final SimpleAPIStatus status,
						final com.ralnevan.global.android.lang.Error error,
						final int arg0,
						final String arg1,
						final String arg2,
						final String arg3);

	/**
	 * cbPtr is captured by the anonymous callback, so each posted event carries the value given at
	 * registration.
	 */
	public static void MBBalanceUpdateNotification_AddObserver(final long cbPtr, final long id, final String name) {
		NotificationCenter.__private.IRalnevanNotificationObserverCallback ralnevanCallback = new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {
			// This id shadows the method's id parameter, so the posted id is the one delivered
			// with the event.
			public void a(final long id, final Object payload) {
				MBBalanceUpdateNotification_Post(cbPtr, id, payload);
			}
		};
		NotificationCenter.__private.a(id, name, ralnevanCallback);
	}
	
	/**
	 * Passes only the id to NotificationCenter.__private.a; the captured cbPtr plays no part.
	 */
	public static void MBBalanceUpdateNotification_RemoveObserver(long id) {
		NotificationCenter.__private.a(id);
	} 

	public static native void MBBalanceUpdateNotification_Post(final long cbPtr, final long id, final Object payload);
}
