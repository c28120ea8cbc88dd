/*
 * Holds a single process-wide instance with the server mode, app id, version and consumer
 * credentials given to initialize, and derives a device vendor id from the Wi-Fi MAC address.
 */
package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralnevan.android.utils.Crypt;

@SuppressLint("DefaultLocale")
public class Ralnevan {
	private static Ralnevan sInstance;

	private ServerMode mServerMode;
	private String mAppId;
	private String mAppVersion;
	private String mConsumerKey;
	private String mConsumerSecret;

	public Ralnevan() 
	{
	}

	/**
	 * The instance is created on first use, and synchronization makes concurrent first calls get
	 * the same object.
	 */
	public static synchronized Ralnevan getInstance() {
		if (sInstance == null) {
			sInstance = new Ralnevan();
		}
		return sInstance;
	}

	/**
	 * Makes the activity the one the SDK works on and keeps the settings the game started it with.
	 */
	public static void initialize(Activity activity, ServerMode serverMode, String appId, String appVersion, String consumerKey, String consumerSecret) {
		com.ralnevan.android.Ralnevan.setCurrentActivity(activity);
		Ralnevan ralnevan = getInstance();
		ralnevan.mServerMode = serverMode;
		ralnevan.mAppId = appId;
		ralnevan.mAppVersion = appVersion;
		ralnevan.mConsumerKey = consumerKey;
		ralnevan.mConsumerSecret = consumerSecret;
	}
	
	public static String getRalnevanVendorId() {
		// Returns an empty string when no current activity has been set, for example before
		// initialize.
		if(com.ralnevan.android.Ralnevan.getCurrentActivity() == null) {
			return "";
		}

		WifiManager wifiMan = (WifiManager) com.ralnevan.android.Ralnevan.getCurrentActivity().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = wifiInf.getMacAddress();
		// The MAC is uppercased before SHA-1 hashing, so letter case does not change the resulting
		// id.
		return toHash(macAddr.toUpperCase());
	}
	
	private static String toHash(String str)
	{
		return Crypt.sha1Hex(str);
	}
}
