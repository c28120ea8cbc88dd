/*
 * Passes a parsed notification IQ to NotificationReceiver, using the activity given to the
 * constructor as the context.
 */
package com.sydelix.androidpn.client;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a received notification on to NotificationReceiver, as the polling service does.
 */
public class NotificationHandler implements NotificationListener {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationHandler.class);

	private Activity activity;

	public NotificationHandler(Activity activity) {
		this.activity = activity;
	}

	public void processPacket(NotificationIQ notification) {
		MLog.d(LOGTAG, "processPacket id=" + notification.getId());
		Intent intent = new Intent();
		intent.putExtra("NOTIFICATION_ID", notification.getId());
		intent.putExtra("NOTIFICATION_MESSAGE", notification.getMessage());
		// This is a direct static call, not a broadcast, so the receiver runs on the caller's
		// thread with this intent.
		NotificationReceiver.onReceive(activity, intent);
	}
}
