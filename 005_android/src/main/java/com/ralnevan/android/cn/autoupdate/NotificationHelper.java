/*
 * Manages one download notification with the fixed id 1. createNotification must run first,
 * because it sets the manager and notification that progressUpdate and completed reuse. dismiss
 * checks the manager for null, so it may be called before any notification exists.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class NotificationHelper {
    
    private Context mContext;

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private int NOTIFICATION_ID = 1;
	private PendingIntent mContentIntent;
	private String downloadingText;
	private String nText;
	private String nStatus;
	private String appName;
	
	Intent notificationIntent;
	
	private static NotificationHelper instance;
	/**
	 * Keeps the context from the first call; contexts passed later are ignored.
	 */
	public static NotificationHelper getIntance(Context c){
		if(instance == null){
			instance = new NotificationHelper(c);
		}
		return instance;
	}
	
	private NotificationHelper(Context c){
		mContext = c;
	}
	
	public void createNotification(Class<?> cls, String downloadingText, String nText, String nStatus, String appName)
	{
		this.downloadingText = downloadingText;
		this.nText = nText;
		this.nStatus = nStatus;
		this.appName = appName;
		
    	mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	long when = System.currentTimeMillis();
    	mNotification = new Notification(android.R.drawable.stat_sys_download, this.downloadingText, when);
    	notificationIntent = new Intent(mContext, cls);
    	notificationIntent.setAction(Intent.ACTION_MAIN);
    	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	// Tapping reorders an existing instance of the launched activity to the front instead of
    	// starting a new one.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	mNotification.setLatestEventInfo(mContext, this.appName, this.downloadingText, contentIntent);
       	mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void progressUpdate(int downloaded, int totaldownloaded)
	{
		// 512 of 2048 gives 25. A total of 0 makes a float division by zero, which the cast turns
		// into Integer.MAX_VALUE, or 0 when downloaded is also 0.
		int progress = (int)((downloaded * 100.0f) / totaldownloaded);
		// nText is a format string taking the percent text first and the downloaded count second,
		// such as "25%" and 512.
		String progressString = String.format(nText, progress + "%", downloaded);
		
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		// On API level 10 and below a PendingIntent is built from a null Intent; later levels pass
		// no content intent.
		if(sdkVersion <= 10){
			PendingIntent intent = PendingIntent.getActivity(mContext, 0, null, 0);
			mNotification.setLatestEventInfo(mContext, appName, progressString, intent);
		}	else{
			mNotification.setLatestEventInfo(mContext, appName, progressString, null);
		}
		
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void completed(String filePath, String nDone, String nInstall) {
		
		Intent intentSDK = new Intent(Intent.ACTION_VIEW);
		intentSDK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		intentSDK.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Tapping the finished notification opens the installer for the file. Assigning
		// FLAG_AUTO_CANCEL replaces any earlier flags and removes the notification once tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intentSDK, PendingIntent.FLAG_UPDATE_CURRENT);
    	mNotification.setLatestEventInfo(mContext, appName, nDone + ", " + nInstall, contentIntent);
    	mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    	mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void dismiss() {
		if(mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
