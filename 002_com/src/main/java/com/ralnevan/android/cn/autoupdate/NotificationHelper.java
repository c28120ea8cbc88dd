/*
 * Shows and updates one status-bar download notification through a single shared instance.
 * createNotification builds the notification and must run first, since progressUpdate reuses the
 * notification and manager it stores. completed removes the notification again.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnevan.android.cn.RalnevanResource;

public class NotificationHelper {
	private Context mContext;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private PendingIntent mContentIntent;

	/**
	 * Every post uses this one ID, so progressUpdate replaces the notification that
	 * createNotification posted instead of adding another.
	 */
	private int NOTIFICATION_ID = 1;

	private static NotificationHelper instance;

	/**
	 * The context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static NotificationHelper getIntance(Context c) {
		if (instance == null) {
			instance = new NotificationHelper(c);
		}
		return instance;
	}

	private NotificationHelper(Context context) {
		mContext = context;
	}

	/**
	 * Put the notification into the status bar
	 */
	@SuppressWarnings("deprecation")
	public void createNotification(Class<?> cls) {
		// get the notification manager
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// create a notification
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = RalnevanResource.getInstance().getString(
				"mbga_NotificationHelper_downloading");
		long when = System.currentTimeMillis();

		mNotification = new Notification(icon, tickerText, when);

		// Define Notification’s message and Intent
		Intent notificationIntent = new Intent(mContext, cls);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping launches cls as a launcher entry, and FLAG_ACTIVITY_REORDER_TO_FRONT brings a
		// running instance forward instead of starting another.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Pass the Notification to the NotificationManager:
		mNotification.setLatestEventInfo(mContext, "Download state",
				"Starting download", contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	@SuppressWarnings("deprecation")
	public void progressUpdate(int totalKilobytesRead, int totalKilobytes) {
		// Computed in floating point and then truncated, e.g. 512 of 2048 KB gives 25.0 and "25%",
		// and 1023 of 2048 gives 49.95 and "49%".
		double percent = (totalKilobytesRead * 100.0f) / totalKilobytes;
		String percentStr = (int) percent + "%";

		// The resource string is a format pattern that receives the percent text first and the KB
		// read second.
		String notificationText = String.format(
                RalnevanResource.getInstance().getString(
						"mbga_NotificationHelper_text"), percentStr,
				totalKilobytesRead);
		// Older platforms get an empty PendingIntent instead of null
		if (Build.VERSION.SDK_INT <= 10) {
			@SuppressWarnings("deprecation")
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, null, 0);
			mNotification.setLatestEventInfo(mContext,
                    RalnevanResource.getInstance().getString(
							"mbga_NotificationHelper_status"), notificationText,
					contentIntent);
		} else {
			mNotification.setLatestEventInfo(mContext,
                    RalnevanResource.getInstance().getString(
							"mbga_NotificationHelper_status"), notificationText,
					null);
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	public void completed() {
		// The null check lets completed run even when createNotification was never called.
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

	}

}
