/*
 * Starts the system package installer for the APK path given in the "filePath" extra; a broadcast
 * without that extra does nothing.
 */
package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.utils.MLog;

import java.io.File;

public class InstallSDKReceiver extends BroadcastReceiver {
  public static final String KEY_FILE_PATH = "filePath";
  
  private static final String TAG = "InstallSDKReceiver";

@Override
  public void onReceive(Context context, Intent intent) {
	MLog.d(TAG,"onReceive");
    String apkFile = intent.getStringExtra(KEY_FILE_PATH);
    if (apkFile != null) {
    	MLog.i(TAG,"receive apk path:" + apkFile);
    	Intent intentSDK = new Intent(Intent.ACTION_VIEW);
    	// A receiver's context is not an activity, so NEW_TASK is needed to start one from it.
    	intentSDK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	File file = new File(apkFile);
    	intentSDK.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	context.startActivity(intentSDK);
    }
  }
}
