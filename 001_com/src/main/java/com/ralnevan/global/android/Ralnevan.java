package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralnevan.android.utils.Crypt;

@SuppressLint("DefaultLocale")
public class Ralnevan {
	public Ralnevan() 
	{
	}
	
	/**
	 * Returns "" when no activity is current; otherwise a SHA-1 hex of the upper-cased Wi-Fi MAC
	 * address, so "aa:bb" and "AA:BB" give the same id.
	 */
	public static String getRalnevanVendorId() {
		if(com.ralnevan.android.Ralnevan.getCurrentActivity() == null) {
			return "";
		}

		WifiManager wifiMan = (WifiManager) com.ralnevan.android.Ralnevan.getCurrentActivity().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// Throws NullPointerException if the address is null.
		String macAddr = wifiInf.getMacAddress();
		return toHash(macAddr.toUpperCase());
	}
	
	private static String toHash(String str)
	{
		return Crypt.sha1Hex(str);
	}
}
