/*
 * Typed getters and setters over one private SharedPreferences file named after the application's
 * package, so every instance built from a context of the same app shares the same data. Fixed keys
 * cover a version code, an activity name, an unfinished-task flag and three "utask" values.
 * Generic key-based accessors cover strings and booleans. Missing values read back as 0, null or
 * false. Every write is committed synchronously, and getRegion reads a different preferences file.
 */
package com.ralnevan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.Ralnevan;

public class PreferencesUtils {
	private Context context;
	/**
	 * Set from the context's package name in the constructor; every accessor opens the file by
	 * this name.
	 */
	String PREFS_NAME;

	
	public PreferencesUtils(Context ctx){
		this.context = ctx;
		PREFS_NAME = ctx.getPackageName();
	}
	
	public int getVersionCode() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns 0 when no version code has been stored.
		int versionCode = settings.getInt("version_code", 0);
		return versionCode;
	}
	
	public void setVersionCode(int code) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("version_code", code);
		// commit writes to disk before returning, so the calling thread blocks until the write
		// finishes.
		editor.commit();
	}
	
	public String getActivityName() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns null when no activity name has been stored.
		String activityName = settings.getString("activity_name", null);
		return activityName;
	}

	public void setActivityName(String name) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("activity_name", name);
		editor.commit();
	}
	
	public String getCommonString(String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		String value = settings.getString(key, null);
		return value;
	}
	
	public void setCommonString(String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Passing a null value to putString is equivalent to removing the key, so a later
		// getCommonString returns null.
		editor.putString(key, value);
		editor.commit();
	}
	public void removeCommonString(String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removing a key that was never stored changes nothing.
		editor.remove(key);
		editor.commit();
	}
	
	public boolean getUnfinishedTaskFlag() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		boolean unfinishedFlag = settings.getBoolean("unfinished_flag", false);
		return unfinishedFlag;
	}
	
	public void setUnfinishedTaskFlag(boolean flag) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("unfinished_flag", flag);
		editor.commit();
	}
	
	public String getUTaskUrl() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		String uurl = settings.getString("utask_url", null);
		return uurl;
	}
	
	public void setUTaskUrl(String url) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("utask_url", url);
		editor.commit();
	}
	
	public String getUTaskSPath() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		String spath = settings.getString("utask_spath", null);
		return spath;
	}
	
	public void setUTaskSPath(String sPath) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("utask_spath", sPath);
		editor.commit();
	}
	
	public boolean getUTaskHideFlag() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Reads the key "utask_hide_flag", which is separate from the one getUnfinishedTaskFlag
		// reads; both default to false.
		boolean unfinishedFlag = settings.getBoolean("utask_hide_flag", false);
		return unfinishedFlag;
	}
	
	public void setUTaskHideFlag(boolean flag) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("utask_hide_flag", flag);
		editor.commit();
	}

	public boolean getCommonBoolean(String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns false when the key is absent. It throws ClassCastException if the key holds a
		// non-boolean value, for example one stored by setCommonString.
		return settings.getBoolean(key, false);
	}

	public void setCommonBoolean(String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The region is the one JNIProxy stores for the push service in "client_preferences"; CN
	 * until it has been stored.
	 */
	public Ralnevan.Region getRegion(Context ctx) {
		// Uses the context passed in rather than the stored one, and the file "client_preferences"
		// rather than PREFS_NAME.
		SharedPreferences settings = ctx.getSharedPreferences("client_preferences", Activity.MODE_PRIVATE);
		return Ralnevan.Region.fromString(settings.getString("XMPP_REGION", "CN"));
	}
}
