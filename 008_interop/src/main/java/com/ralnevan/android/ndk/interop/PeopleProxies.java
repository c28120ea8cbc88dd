/*
 * Forwards user results from the People callbacks into native code. Each of the three proxies
 * stores two long values at construction. In onComplete it passes them unchanged to its paired
 * static native method, together with the status, error and User data it received.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;

public class PeopleProxies {

	/**
	 * Batch variant: forwards the List of User as the same reference, whether empty or null.
	 */
	public static class getUsersForIdsCallback_Proxy implements People.IGetUsersCallback {
		private static final String TAG = "getUsersForIdsCallback_Proxy";

		public getUsersForIdsCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, java.util.List<User> result) {
			getUsersForIdsCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	/**
	 * Bound through JNI; if no native implementation is registered, calling it throws
	 * UnsatisfiedLinkError out of onComplete.
	 */
	public static native void getUsersForIdsCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final java.util.List<User> result);

    /**
     * Its onComplete signature matches getCurrentUserCallback_Proxy, but the two implement
     * different People interfaces and call different native methods.
     */
    public static class getUserForIdCallback_Proxy implements People.IGetUserCallback {
        private static final String TAG = "getUserForIdCallback_Proxy";

        public getUserForIdCallback_Proxy(long pCallback, long pResult) {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User result) {
            getUserForIdCallback(pCallback, pResult, status, error, result);
        }

        private long pCallback;
        private long pResult;
    }

    public static native void getUserForIdCallback(
            final long pCallback, final long pResult,
            final SimpleAPIStatus status,
            final com.ralnevan.global.android.lang.Error error,
            final User result);

	/**
	 * Carries no lookup key on the Java side; only the two longs from the constructor travel with
	 * the User.
	 */
	public static class getCurrentUserCallback_Proxy implements People.IGetCurrentUserCallback {
		private static final String TAG = "getCurrentUserCallback_Proxy";

		public getCurrentUserCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User result) {
			getCurrentUserCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getCurrentUserCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final User result);
}
