package com.sydelix.androidpn.client;

/**
 * The log that this package calls unqualified: hands each message on to the SDK's MLog.
 */
class MLog {

	/**
	 * Only the d, i and e levels exist here; others need the SDK's MLog itself.
	 */
	static void d(String tag, String msg) {
		com.ralnevan.android.utils.MLog.d(tag, msg);
	}

	static void i(String tag, String msg) {
		com.ralnevan.android.utils.MLog.i(tag, msg);
	}

	static void e(String tag, String msg) {
		com.ralnevan.android.utils.MLog.e(tag, msg);
	}
}
