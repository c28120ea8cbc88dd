/*
 * Checks the device for GCM support and picks a sender ID from the server mode. It registers with
 * GCM only when no registration ID is stored yet.
 */
package com.sydelix.androidpn.client;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;

public final class CommonUtilities {

	final static String TAG = "GCM-CommonUtilities";

	static String SENDER_ID = null;

	/**
	 * Register device to GCM
	 * 
	 * @param context
	 */

	public static void initializeGCMRegister(Context context,
			Ralnevan.ServerMode serverMode) {
		try {
			// A failed device check is only printed, and registration is still attempted
			// afterwards.
			GCMRegistrar.checkDevice(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (serverMode == Ralnevan.ServerMode.SANDBOX) {
			SENDER_ID = "YOUR_SANDBOX_GCM_SENDER_ID";
		} else if (serverMode == Ralnevan.ServerMode.PRODUCTION) {
			SENDER_ID = "YOUR_PRODUCTION_GCM_SENDER_ID";
		} else {
			// Any server mode other than SANDBOX or PRODUCTION leaves the sender ID empty.
			SENDER_ID = "";
		}

		String gcmRegId = C2DMBaseReceiver.getRegistrationId();
		MLog.i(TAG, gcmRegId);
		// An existing registration ID means the device is already registered, so no new request is
		// sent.
		if (TextUtils.isEmpty(gcmRegId)) {
			// Register device to GCM service
			GCMRegistrar.register(context, SENDER_ID);
		}
	}

}
