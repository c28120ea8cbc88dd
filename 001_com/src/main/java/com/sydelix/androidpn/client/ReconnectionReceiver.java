package com.sydelix.androidpn.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class is to manage the notification reconnection.
 * When the received intent carries "disconnect" as SESSION_ID the connection
 * to the notification server is closed, otherwise the account is registered again.
 */
public class ReconnectionReceiver extends BroadcastReceiver {

	private static final String LOGTAG = LogUtil.makeLogTag(ReconnectionReceiver.class);

	private NotificationService notificationService;

	public ReconnectionReceiver(NotificationService notificationService) {
		super();
		this.notificationService = notificationService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.d(LOGTAG, "ConnectivityReceiver.onReceive()...");
		String action = intent.getAction();
		MLog.d(LOGTAG, "action=" + action);

		Bundle extCond = intent.getExtras();
		String sessionID = "";
		if (extCond != null) {
			sessionID = extCond.getString("SESSION_ID");
		}
		// A missing extras bundle leaves sessionID empty, and a bundle without SESSION_ID gives
		// null. Calling equals on the literal copes with both, so anything other than "disconnect"
		// leads to re-registration.
		if ("disconnect".equals(sessionID)) {
			// Disconnect from the server
			notificationService.getXmppManager().disconnect();
		} else {
			// Start a new connection to the server
			notificationService.getXmppManager().reregisterAccount();
		}

	}

}
