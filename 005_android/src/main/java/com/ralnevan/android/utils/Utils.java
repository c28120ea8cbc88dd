package com.ralnevan.android.utils;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.lang.SDKException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utils class holds utility methods for operations like Hashing.
 * 
 */
public final class Utils {

	private final static String TAG = "Utils";
	/*
	 * Environment types: development and production
	 */
	static final int ENV = 1;
	/**
	 * ENV above is 1, the same value as DEVELOPMENT.
	 */
	static final int PRODUCTION = 0;
	static final int DEVELOPMENT = 1;

	// Shared SHA-1 digest; only used from synchronized methods.
	private static MessageDigest hasher;
	static {
		// If SHA-1 is unavailable, only an error is logged and hasher stays null.
		try {
			hasher = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			MLog.e(TAG, "MessageDigest error.", e);
		}
	}

	static final String HASH_STR_DELIM = ":";
	
	/**
	 * Create hash for the given input string
	 * 
	 * @param strSrc
	 * @return
	 */
	synchronized static String getHashString(String strSrc) {
		// This and getScoreHashString are both static synchronized and lock Utils.class, so they
		// never use the shared hasher at the same time.
		String preHashString = strSrc;
		String strDest = null;
		hasher.reset();
		hasher.update(preHashString.getBytes());
		byte[] byteHash = hasher.digest();
		// Padded to 40 hex digits so leading zero bytes are kept.
		strDest = String.format("%040x", new BigInteger(1, byteHash));
		MLog.d(TAG, "sha-1 format  :" + strDest);
		return strDest;
	}
    
	/**
	 * null becomes "", and any other value is trimmed.
	 */
	public static String toParamStr(String s)
	{
	    if (s == null)
	        return "";
	    return s.trim();
	}
	
	/**
	 * 
	 * @brief get the IMEI ID as the unique id
	 * @param context
	 * @return the IMEI ID in string, or "DEAD-BEEF" is the ID can't be found
	 */
	public static String getIMEI(Context context) {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	    // getDeviceId can return null, in which case the fixed fallback string is returned
	    // instead.
	    String telephonyId = tm.getDeviceId();
	    if(telephonyId != null) {
	    	return telephonyId;
	    }

	    telephonyId = new String("DEAD-BEEF");
	    return telephonyId;
	    }
	
	/**
	 * 
	 * @brief get the IMSI (International Mobile Subscriber Identity) as the unique id
	 * @param context
	 * @return the IMSI in string, or "DEAD-BEEF" is the ID can't be found
	 */
	public static String getIMSI(Context context) {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	    String imsiId = tm.getSubscriberId();
	    if(imsiId != null) {
	    	return imsiId;
	    }

	    imsiId = new String("DEAD-BEEF");
	    return imsiId;
	}
	
	/*
	 * Trigger the SMS 
	 * 		s: Input string of SMS
	 * 		context: android context to launch the Activity of sending SMS
	 */
	public static void triggerSendSMS(String s, Context context) {
		String messageBody = "";
		// get first seperator of '?', because of separating the phone number and message body.
		int msgIndex = s.indexOf("?");
		// A '?' at index 0 is not taken as the separator. For example, "sms:12345?hi%20there"
		// gives number "12345" and body "hi there".
		if( msgIndex > 0 ) {
			messageBody = s.substring(msgIndex + 1, s.length());
			s = s.substring(0, msgIndex);
			
			try {
				String encode = "UTF-8";
				messageBody = URLDecoder.decode( messageBody, encode);
			} catch (UnsupportedEncodingException unsuppedEncoding) {
				// If decoding fails, the message is still handled, with an empty body.
				messageBody = "";
			}
		}

		// Only "sms:<number>" yields a number. Input with extra colons, such as "sms:1:2", leaves
		// it "". Schemes other than sms and smsd are ignored.
		String[] protocol = s.split(":");
		String phoneNumber = "";
		// get phone number
		if (protocol.length == 2) {
			phoneNumber = protocol[1];
		}
		
		// execute sending SMS
		if ( "sms".equals(protocol[0])) {
			// trigger send sms with dialog
			sendSMSByIntent(context, phoneNumber, messageBody);
		} else if ( "smsd".equals(protocol[0])) {
			// trigger send sms without dialog
			sendSMS(context, phoneNumber, messageBody);
		}
	}

	/**
	 *	Send SMS with dialog
	 */
	public static void sendSMSByIntent(Context context, String smsNumber, String smsMessage) {
		
		String smsUri = new String("sms:" + smsNumber);
		Uri uri = Uri.parse(smsUri);
		
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", smsMessage);
		context.startActivity( intent );
	}

	
	/**
	 * Send SMS without dialog 
	 */
	public static void sendSMS(Context context, String smsNumber, String smsMessage) {

		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both PendingIntents use request code 0 and flags 0. Their different actions keep them
		// apart.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

		SmsManager sms = SmsManager.getDefault();
		
		try {
			// An invalid number or message is dropped without telling the caller.
			sms.sendTextMessage(smsNumber, null, smsMessage, sentPI, deliveredPI);
		} catch ( IllegalArgumentException illegalArgumentExcepton) {
			// invalid number or message is ignored
		}
	}
	
		
	/**
	 * 
	 * @param score
	 * @return
	 */
	public static synchronized String getScoreHashString(String score) {

		// The hash input is userId:appId:consumerSecret:score, e.g. "u1:g1:s:100". Returns null if
		// an SDKException is thrown.
		String gameId = Platform.getInstance().getAppId();
		String gameSecret;

		try {
			gameSecret = LoginController.getInstance().getCredentials()
					.getConsumerSecret();
			String userId = Platform.getInstance().getUserId();
			String preHashString = userId + HASH_STR_DELIM + gameId
					+ HASH_STR_DELIM + gameSecret + HASH_STR_DELIM + score;

			String strDest = null;
			hasher.reset();
			hasher.update(preHashString.getBytes());
			byte[] byteHash = hasher.digest();
			
			strDest = String.format("%040x", new BigInteger(1, byteHash));
			
			MLog.d(TAG, "sha-1 format  :" + strDest);
			return strDest;
		} catch (SDKException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Compares two dotted version strings part by part.
	 * @return -1 when v1 is newer than v2, 0 when equal, 1 when v1 is older
	 */
	public static int compareKey(String v1, String v2) {
		// null is treated as "". Non-numeric and missing parts count as 0, so "1.2" equals
		// "1.2.0", and "1.10" against "1.9" returns -1.
		String[] a = (v1 == null ? "" : v1).split("\\.");
		String[] b = (v2 == null ? "" : v2).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? toVersionPart(a[i]) : 0;
			int y = i < b.length ? toVersionPart(b[i]) : 0;
			if (x != y) {
				return x > y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int toVersionPart(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @param bytes size in bytes
	 * @return the size in K or M, e.g. "512K", "1.25M"
	 */
	public static String getLengthString(int bytes) {
		if (bytes < 1024 * 1024) {
			return (bytes / 1024) + "K";
		}
		// Below 1 MiB, integer division is used, e.g. 1500 gives "1K" and 500 gives "0K". 1310720
		// gives "1.25M". The decimal separator follows the default locale.
		return String.format("%.2fM", bytes / (1024f * 1024f));
	}

	public static boolean isServiceRunning(Context context, String serviceName) {
		return !getServicePackageName(context, serviceName).equals("");
	}

	/**
	 * @return package of the app the named service runs in, "" when it does not run
	 */
	public static String getServicePackageName(Context context, String serviceName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the first class-name match wins.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service.getClassName().equals(serviceName)) {
					return info.service.getPackageName();
				}
			}
		}
		return "";
	}

	/**
	 * @return SDK version to package of the installed apps that host the download manager
	 *         service, null when there is none
	 */
	public static Map<String, String> getSortedVersionMap(Context context) {
		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(
				new Intent("com.ralnevan.android.cn.downloadmanager.DmService"), 0);
		if (list == null || list.size() == 0) {
			return null;
		}
		// Keys are sorted as strings, not by version number. Packages reporting the same SDK
		// version overwrite each other, and the last one wins.
		Map<String, String> map = new TreeMap<String, String>();
		ShortCutUtils scUtils = new ShortCutUtils(context);
		for (ResolveInfo info : list) {
			String pkg = info.serviceInfo.packageName;
			map.put(scUtils.getSDKVersion(context, pkg), pkg);
		}
		return map;
	}

	public static String getNewestVersion(Map<String, String> versionMap) {
		String newest = null;
		for (String version : versionMap.keySet()) {
			// compareKey returns -1 when version is newer than newest. An empty map gives null.
			if (newest == null || compareKey(version, newest) == -1) {
				newest = version;
			}
		}
		return newest;
	}

	public static boolean isActivityRunning(Context context, String activityName) {
		return !getActivityPackageName(context, activityName).equals("");
	}

	/**
	 * @return package of the running task whose top activity is the named one, "" when none
	 */
	public static String getActivityPackageName(Context context, String activityName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		if (tasks != null) {
			for (ActivityManager.RunningTaskInfo task : tasks) {
				// topActivity can be null, so it is checked before its class name is read.
				if (task.topActivity != null && task.topActivity.getClassName().equals(activityName)) {
					return task.topActivity.getPackageName();
				}
			}
		}
		return "";
	}
}
