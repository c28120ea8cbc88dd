/*
 * Receives an install broadcast carrying a "referrer" extra and records it in two app-private
 * files. The raw value goes into the file "referrer", rewritten on every broadcast; the
 * URL-decoded value goes into "installreferrer", written only if that file does not exist yet.
 * After storing, the after-login listener is called with the raw, undecoded extra, while the
 * before-login listener is only held and returned by its getter. getInstallReferrer reads back the
 * decoded copy.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URLDecoder;

public class TrackingReceiver extends BroadcastReceiver {
	private static final String TAG = "TrackingReceiver";
	private static final String FILENAME = "installreferrer";
	public static final String REFERRER_LOGIN_INVOKED_FLAG = "ralnevan_install_referrer_flag";

	/**
	 * Static, so both listeners are shared by every receiver instance; clear resets both to null.
	 */
	private static InstallReferrerBeforeLoginCompleteListenner listenner = null;
	private static InstallReferrerAfterLoginCompleteListenner afterListenner = null;

	
	public void onReceive(Context context, Intent intent) {
		String referrer="";
		MLog.w(TAG, "onReceive install referrer");
		onInstall(context, intent);
		// Read again after onInstall. A missing extra leaves referrer null, and that null is still
		// passed to the after-login listener.
		referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			
	    	String s;
	    	try {
	    		// Uses the platform default charset; for example, utm_source%3Dx%26y%3Dz becomes
	    		// utm_source=x&y=z.
	    		s = URLDecoder.decode(referrer);
	    	} catch (IllegalArgumentException e) {
	    		MLog.w(TAG, "referrer could not be decoded, storing it as received");
	    		s = referrer;
	    	}
			setInstallReferrer(context, s);
		}else{
			MLog.w(TAG, "referrer not found");
		}
		MLog.d(TAG, "sending onTrackingOnInstall: " );
		if (afterListenner != null ) {
			afterListenner.onInstall(referrer);
		}
	}
	
	private void onInstall(Context context, Intent intent) {
		try {
			String referrerStr = intent.getStringExtra("referrer");
			// Overwritten on every broadcast, unlike the installreferrer file; any exception,
			// including one from a null extra, is printed and ignored.
			File referrerFile = new File(context.getFilesDir().getAbsolutePath()+"/referrer");
			FileWriter referrerWriter = new FileWriter(referrerFile);					  
			referrerWriter.write(referrerStr);
			referrerWriter.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Store the install referrer
	private static void setInstallReferrer(Context c, String referrer) {
		// do not overwrite an existing referrer
		try{
			// Opening succeeds only if the file already exists, so the first stored referrer wins.
			FileInputStream is = c.openFileInput(FILENAME);
			MLog.d(TAG, "install referrer already set. Will not override");
			is.close();
			return;
		}catch(Exception e){
			//did not exist.  ok to write.
		}

		try{
			FileOutputStream fos = c.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write( referrer.getBytes());
			MLog.d(TAG, "set " + referrer + " to " + c.getFilesDir().getPath());
			fos.close();      
		}catch( java.lang.Exception e){
			MLog.e(TAG, "Failed to write install referrer.");
	    }
	}

	// Return the stored install referrer
	public static String getInstallReferrer(Context c) {
		try{
			FileInputStream is = c.openFileInput(FILENAME);
			byte[] bytes = new byte[1024];
			// Reads at most 1023 bytes in one call. An empty file makes read return -1, the String
			// constructor then throws, and null is returned.
			int len = is.read(bytes, 0, 1023);
			is.close();
			String s = new String(bytes,0, len);
			MLog.d(TAG, "get " + s + " from " + c.getFilesDir().getPath());
			return s;
		}catch(Exception e){
			//did not exist
	    	MLog.d(TAG, "referrer not found");
		}
		return null;
	}
		
	public static void clear(){
		listenner = null;
		afterListenner = null;
	}
	
	public static void setInstallReferrerBeforeLoginCompleteListenner(InstallReferrerBeforeLoginCompleteListenner listener){
		listenner = listener;
	}
	
	public static void setInstallReferrerAfterLoginCompleteListenner(InstallReferrerAfterLoginCompleteListenner listener){
		afterListenner = listener;
	}
	
	public interface InstallReferrerBeforeLoginCompleteListenner{
		void onInstall(String referrer);
	}
	
	public interface InstallReferrerAfterLoginCompleteListenner{
		void onInstall(String referrer);
	}
	
	public static InstallReferrerBeforeLoginCompleteListenner getInstallReferrerBeforeLoginCompleteListenner(){
		return listenner;
	}
	
	public static InstallReferrerAfterLoginCompleteListenner getInstallReferrerAfterLoginCompleteListenner(){
		return afterListenner;
	}
	
}
