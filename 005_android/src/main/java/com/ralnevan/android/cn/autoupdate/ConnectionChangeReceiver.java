package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network change receiver of the SDK update: tells the IWifiConnected listener when wifi comes up,
 * so that a declined update can be downloaded in the background.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private IWifiConnected iWifiConnected;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Every connectivity broadcast while wifi is up calls the listener, so it may be told more
		// than once.
		if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			// With no listener set the broadcast is ignored.
			if (iWifiConnected != null) {
				iWifiConnected.wifiConnected();
			}
		}
	}

	public void setIWifiConnected(IWifiConnected iWifiConnected) {
		this.iWifiConnected = iWifiConnected;
	}

	public static void registerNetWorkChangeReceiver(Activity activity,
			ConnectionChangeReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		activity.registerReceiver(receiver, intentFilter);
	}

	public interface IWifiConnected {
		void wifiConnected();
	}
}
