/*
 * Reads the stored XMPP_REGION preference when a broadcast arrives. For CN it starts
 * NotificationService; for TW, or any other value, it does nothing.
 */
package com.sydelix.androidpn.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.PreferencesUtils;

/**
 * A BroadcastReceiver that starts the notification service
 * when the stored region is CN.
 */
public class BootReceiver extends BroadcastReceiver {
	
	private static final String LOGTAG = "BootReceiver";
	
	public void onReceive(Context context, Intent intent) {
		PreferencesUtils pUtils = new PreferencesUtils(context);
		Ralnevan.Region region = Ralnevan.Region.fromString(pUtils.getCommonString("XMPP_REGION"));
		if (region == Ralnevan.Region.TW)
			return;
		if(region == Ralnevan.Region.CN)
		{
			NotificationService.startService(context);
		}
	}
}
