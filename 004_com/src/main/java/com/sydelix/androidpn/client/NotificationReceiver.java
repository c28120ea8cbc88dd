/*
 * Handles an incoming push intent based on the stored region. TW and unknown regions are ignored.
 * For CN, the extras are re-broadcast to C2DMBaseReceiver, the NOTIFICATION_MESSAGE JSON is
 * parsed, and a numeric pn_id is reported as received on a background thread.
 */
package com.sydelix.androidpn.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver {
	public static final String TAG = "NotificationReceiver";

	public static void onReceive(Context context, Intent intent) {
		 MLog.i(TAG, "onReceive");
		 PreferencesUtils pUtils = new PreferencesUtils(context);
		 Ralnevan.Region region = Ralnevan.Region.fromString(pUtils.getCommonString("XMPP_REGION"));
		 
		 if (region == Ralnevan.Region.TW)
			 return;
		 
		 if(region == Ralnevan.Region.CN)
		 {
			 // The explicit intent delivers the same extras to C2DMBaseReceiver within this app.
			 Intent i = new Intent(context, C2DMBaseReceiver.class);
			 i.putExtras(intent.getExtras());			
			 context.sendBroadcast(i);
			 Bundle bundle = i.getExtras();
			 String message = bundle.getString("NOTIFICATION_MESSAGE");
			 try {
				 JSONObject obj = new JSONObject(message);
				 // optString returns "" when pn_id is absent, and that case fails the isEmpty
				 // check below, so nothing is reported.
				 final String id = obj.optString("pn_id", "");
				 if(id!=null && !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id))
				 {
					 Thread t = new Thread() {
						 @Override
						 public void run() {
							 NotificationCountRecord.requestNotificationReceived(id);
						 }
					 };
					 t.start();
				 }
				 
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
		 }
		
	}
}
