/*
 * Static helpers that read the login session from the WebView cookie store for the XMPP manager's
 * cookie domain and build an "appId,session" username from it. They also save and read the time of
 * the last push notification, in seconds, in the "client_preferences" store.
 */
package com.sydelix.androidpn.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.Date;

public class Utility {

	public static String cookie = "";

	public static final String SERVER_URL = "ralnevan.cn";
	public final static String LOGIN_KEY = "SP_LOGIN";
	public final static String LOGIN_KEY_SB = "SP_LOGIN_SB";
	public final static String APP_ID = "12345678";

	/**
	 * Each "name=value" pair is matched after trimming and upper-casing the name. The value is the
	 * text between the first and second '='. If a key repeats, the last one wins. The result is
	 * null when the domain has no cookies or anything throws, for example a matching name with no
	 * '='. It is "" when neither key is present.
	 */
	public static String getLoginCookie(XmppManager xmppManager) {
		String sessionStr = "";

		try {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(xmppManager.getCookieDomain());
			MLog.i("wdp", "@@ getLoginCookie:" + (cookie != null));
			if (cookie != null) {
				String[] cookies = cookie.split(";");
				String tmpSessionStr = sessionStr;
				String tmpSessionStr_SB = null;
				for (String cook : cookies) {
					String[] keyValue = cook.split("=");
					if (LOGIN_KEY.equals(keyValue[0].trim().toUpperCase()))
						tmpSessionStr = keyValue[1];

					if (LOGIN_KEY_SB.equals(keyValue[0].trim().toUpperCase()))
						tmpSessionStr_SB = keyValue[1];
				}

				// the sandbox session takes precedence
				if (tmpSessionStr_SB != null) {
					tmpSessionStr = tmpSessionStr_SB;
				}
				sessionStr = tmpSessionStr;
				MLog.i("wdp", "@@ getLoginCookie:" + !isStringEmpty(sessionStr));

				if (!isStringEmpty(sessionStr)) {
					// For example, "abc%2Edef" becomes "abc_def".
					sessionStr = sessionStr.replace("%2E", "_");
				}
			} else {
				sessionStr = null;
			}
		} catch (Exception e) {
			sessionStr = null;
		}

		return sessionStr;
	}

	public static String getLoginUsername(XmppManager xmppManager) {
		String sessionStr = getLoginCookie(xmppManager);
		// A null session is appended as the text "null", so app id 42 gives "42,null".
		String username = new StringBuilder(String.valueOf(xmppManager.getAppId())).append(",").append(sessionStr).toString();
		return username;
	}

	public static boolean isStringEmpty(String str) {
		return ((str == null) || ("".equals(str.trim())));
	}

	public static void saveNotificationTime(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		Date current = new Date();
		// Milliseconds are divided down to whole seconds, so 12345 ms is stored as "12".
		editor.putString("PUSH_NOTIFICATION_TIME", current.getTime() / 1000 + "");

		editor.commit();
	}

	public static String getNotificationTime(Context context) {

		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);

		// Returns "" if no notification time has been saved.
		String time = sharedPrefs.getString("PUSH_NOTIFICATION_TIME", "");
		return time;
	}

}
