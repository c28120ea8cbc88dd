/*
 * Passes the outcome of a profanity check from Profanity.ICheckProfanityCallback to native code,
 * carrying the two constructor longs through unchanged.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Profanity;

public class ProfanityProxies {

	public static class checkProfanityCallback_Proxy implements Profanity.ICheckProfanityCallback {
		private static final String TAG = "checkProfanityCallback_Proxy";

		public checkProfanityCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		/**
		 * The result is a primitive boolean, so unlike object results it cannot be null and always
		 * reaches the native side as true or false.
		 */
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean result) {
			checkProfanityCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void checkProfanityCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final boolean result);
}
