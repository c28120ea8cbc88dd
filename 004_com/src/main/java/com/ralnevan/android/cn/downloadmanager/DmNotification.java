/*
 * Builds and posts download-status notifications through one cached NotificationManager, with one
 * notification slot per type constant. init must run before any instance is created, because the
 * constructor and update use the static Context and the resource helper it sets up. Each update
 * rebuilds the custom layout from a DownloadInfo, chooses the text and progress-bar visibility by
 * status, and makes a tap open DmActivity with the task's details. delete cancels the slot for a
 * type.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

public class DmNotification {

	private static final String TAG = "DmNotification";
	/**
	 * Created from the context passed on the first call and reused after that.
	 */
	private static NotificationManager notificationManager;

	public final static String NOTIFICATION_RECEIVER_URI = "com.ralnevan.android.download_nf_receiver";
	public final static String PACKAGE_ADD_URI = "android.intent.action.PACKAGE_ADDED";
	public final static String PACKAGE_REMOVED_URI = "android.intent.action.PACKAGE_REMOVED";

	/**
	 * Each type is used both as the notification id and as the PendingIntent request code, so a
	 * later update of the same type replaces the earlier notification.
	 */
	public final static int TYPE_DOWNLOADING = 10009001;
	public final static int TYPE_FINISHED = 10009002;

	private static Context mContext;

	/**
	 * Each instance reuses this one object, so a ticker or sound default set by an earlier update
	 * stays on it for later updates.
	 */
	private Notification notification = new Notification();


	public static void init(Context ctx){
		mContext = ctx;  
		RalnevanResource.getInstance().initialize(mContext.getApplicationContext()); 
	}

	public static NotificationManager getNfManager(Context context) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * Sets the icon, auto-cancel and time, and an initial layout whose bar has a maximum of 100
	 * and a value of 0.
	 */
	public DmNotification(int type) { 

		notification.icon = RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_nf_icon");  
		notification.flags  = Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();

		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_nf"));
		// Set progress for the progressbar.
		remoteViews.setProgressBar(RalnevanResource.getInstance().getId("notification_progress"), 100, 0, false);
		notification.contentView = remoteViews;  
	}

	public void update(int type, DownloadInfo di, int num){

		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_nf"));
		remoteViews.setProgressBar(RalnevanResource.getInstance().getId("notification_progress"), 100, di.getPercentage(), false);

		String name = this.getTitle(type, di.getAppName(), num);

		int status = di.getStatus();
		String nfText = "";
		// Only TYPE_FINISHED with status 8 gets the completion text, ticker and sound; status 8
		// under TYPE_DOWNLOADING falls through to the final branch and shows the percentage.
		if (TYPE_FINISHED == type && status == 8){        	 
			notification.tickerText =  di.getAppName() + RalnevanResource.getInstance().getString("mbga_DmNotification_complete"); 
			notification.defaults =  Notification.DEFAULT_SOUND;  
			nfText = RalnevanResource.getInstance().getString("mbga_DmNotification_complete");
			remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);
		} else if (status == 7){
			String nfFail = RalnevanResource.getInstance().getString("mbga_DmNotification_failed");
			notification.tickerText = di.getAppName() + nfFail; 	
			nfText = nfFail;
		} else if (status == 6){
			String nfPause = RalnevanResource.getInstance().getString("mbga_DmNotification_pause");
			nfText = nfPause;
			remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);
		} else if (status == 10){
			MLog.i(TAG, "---canceled notification "+ di.getAppId());
		} else if (status == 2){
			String nfWaiting = RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting");
			nfText = nfWaiting;
			remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);
		} else {
			// For example, percentage 37 shows "37%" with the bar visible.
			nfText = di.getPercentage() + DmDataOperator.PERCENTAGE_SIGN;
			remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.VISIBLE);
		}
		remoteViews.setTextViewText(RalnevanResource.getInstance().getId("notification_app_name"), name);
		remoteViews.setTextViewText(RalnevanResource.getInstance().getId("notification_textview"), nfText);
		notification.contentView = remoteViews;

		Intent intent = new Intent(mContext, DmActivity.class);
		intent.putExtra(DmDataOperator.APP_ID, di.getAppId());
		intent.putExtra(DmDataOperator.APP_NAME, di.getAppName());
		intent.putExtra(DmDataOperator.URL, di.getUrl());
		intent.putExtra(DmDataOperator.STATUS, di.getStatus());
		intent.putExtra("notification_type", type);

		// With FLAG_UPDATE_CURRENT and the type as request code, an existing intent for the same
		// type has its extras replaced by this task's.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pIntent;
		if (status != 10){
			getNfManager(mContext).notify(type, notification);
		}
	}

	/**
	 * For TYPE_DOWNLOADING, a name of "App" with num 2 gives "App (2" + unit + waiting + ")", and
	 * an empty name gives just "2" + unit + waiting. TYPE_FINISHED gives num + unit. A num of 0 or
	 * less adds nothing.
	 */
	private String getTitle(int type, String title, int num){

		String nfTitle = "";
		String task = RalnevanResource.getInstance().getString("mbga_DmNotification_tasks_unit");
		String waiting = RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting");

		if (TYPE_DOWNLOADING == type ){
			nfTitle = title;
			if(num > 0){
				if (nfTitle.equals("")){
					nfTitle = num + task + waiting;
				}else{
					nfTitle = nfTitle + " (" + num + task + waiting + ")";
				}
			}
		} else if (TYPE_FINISHED == type ){
			if(num > 0){
				nfTitle = num + task;
			}

		}
		return nfTitle;
	}

	/**
	 * Cancels the notification whose id is this type.
	 */
	public void delete(int type){
		getNfManager(mContext).cancel(type); 
	}

}
