/*
 * When a network is connected and available and an unfinished-download flag is stored, clears the
 * flag and restarts DownloadService. The service gets the stored URL, path and activity name, with
 * the notice shown.
 */
package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

public class OnlineChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "OnlineChangeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ((activeNetInfo != null) && (activeNetInfo.isAvailable())) {
			MLog.e(TAG, "Active Network Type : " + activeNetInfo.getTypeName());
			
			String url;
			String filePath;
			
			PreferencesUtils pUtils = new PreferencesUtils(context);
			boolean taskFlag = pUtils.getUnfinishedTaskFlag();
			if(taskFlag) {
				MLog.e(TAG, "GOT BroadCast!!!");
				// Cleared before the service starts, so later connectivity broadcasts do nothing
				// until the flag is set again.
				pUtils.setUnfinishedTaskFlag(false);
				Intent s_intent = new Intent(context, DownloadService.class);
				s_intent.putExtra("key_hide_notice", false);
				url = pUtils.getUTaskUrl();
				filePath = pUtils.getUTaskSPath();
				s_intent.putExtra("KeyDownloadURL", url);
				s_intent.putExtra("KeyDownloadPATH", filePath);
				s_intent.putExtra("ActivityName", pUtils.getActivityName());
				context.startService(s_intent);
			}
		} 
	}
}
