/*
 * Reacts to connectivity broadcasts by setting DmService.bWifiConnected and sending message 1002
 * to the download service through DmActivity. Wi-Fi is checked before mobile, so the flag is true
 * when both are connected. When neither is connected, nothing is updated or sent.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.utils.MLog;

class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// wifi
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// mobile
		NetworkInfo mobileNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Assigned only when an active network exists, and used only for the log line.
		String activeName;

		if (activeNetInfo != null) {
			activeName = activeNetInfo.getTypeName();
			MLog.i(TAG, "Active Network Type : " + activeName);
		}

		// notify the download service of the network change (message 1002)
		if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			MLog.d(TAG, "on wifi connected receive");
			MLog.i(TAG, "WIFI On!");
			DmService.bWifiConnected = true;
			DmActivity.sendDmServiceMsg(1002, "", 2);
		} else if (mobileNetInfo != null && mobileNetInfo.isConnected()) {
			MLog.i(TAG, "WIFI Off!");
			DmService.bWifiConnected = false;
			DmActivity.sendDmServiceMsg(1002, "", 2);
		}
	}

}
