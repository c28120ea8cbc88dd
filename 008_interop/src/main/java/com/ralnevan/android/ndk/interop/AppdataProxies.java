/*
 * Carries the results of Appdata get, update and delete entry requests back to native code. Each
 * nested proxy implements one Appdata callback interface and stores the two longs it was built
 * with. When its onComplete runs, it passes those longs, the status, the error and the string
 * lists to the static native method of the same operation. Java never reads or changes the longs;
 * they only travel from the constructor to the native call.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

public class AppdataProxies {
	/**
	 * Keys and values arrive as two separate lists, just as onComplete received them; Java does
	 * not pair them or check their lengths.
	 */
	public static native void getEntriesForKeysCallback(long callback, long context, SimpleAPIStatus status, Error error,
			List<String> keys, List<String> values);

	public static native void updateEntriesCallback(long callback, long context, SimpleAPIStatus status, Error error,
			List<String> result);

	public static native void deleteEntriesForKeysCallback(long callback, long context, SimpleAPIStatus status,
			Error error, List<String> result);

	public static class getEntriesForKeysCallback_Proxy implements Appdata.IGetEntriesCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "getEntriesForKeysCallback_Proxy";

		/**
		 * The second constructor argument is stored as pResult, but it reaches the native method
		 * in its context position.
		 */
		public getEntriesForKeysCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error error, List<String> keys, List<String> values) {
			getEntriesForKeysCallback(pCallback, pResult, status, error, keys, values);
		}
	}

	public static class updateEntriesCallback_Proxy implements Appdata.IUpdateEntriesCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "updateEntriesCallback_Proxy";

		public updateEntriesCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error error, List<String> result) {
			updateEntriesCallback(pCallback, pResult, status, error, result);
		}
	}

	public static class deleteEntriesForKeysCallback_Proxy implements Appdata.IDeleteEntriesCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "deleteEntriesForKeysCallback_Proxy";

		public deleteEntriesForKeysCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error error, List<String> result) {
			deleteEntriesForKeysCallback(pCallback, pResult, status, error, result);
		}
	}
}
