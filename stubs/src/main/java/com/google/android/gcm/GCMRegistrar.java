package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client library's registration helper (Google Cloud Messaging push
 * registration service), which is not served on Maven Central. Only the members the SDK calls.
 * There is no GCM service here: the device check passes and a registration goes nowhere.
 */
public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void register(Context context, String... senderIds) {
	}
}
