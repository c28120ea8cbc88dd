/*
 * Reads the push login cookie from the web view cookie store and keeps a copy in preferences, so a
 * later read can fall back to it. getLoginCookie parses the live cookie string, saves any value it
 * finds and otherwise returns the saved copy. The other methods read or write preference strings
 * for an app id and a poll domain. Each helper creates a new PreferencesUtils per call, so the
 * class holds no state in fields.
 */
package com.sydelix.androidpn.client;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.PreferencesUtils;

public class PushUtility {
	public static final String TAG = "PushUtility";
	public static final String COOKIE_LOGIN_KEY = "SP_LOGIN";
	public static final String NOTIFICATION_APPID = "NOTIFICATION_APPID";
    public static final String LOGIN_COOKIE ="RALNEVAN_LOGIN_COOKIE";
    public static final String POLL_DOMIAN ="RALNEVAN_POLL_DOMAIN";

    public static final String SHARED_PREFERENCE_NAME = "push_service_preferences";

	public static String getLoginCookie(Context context){
		String cookieStr = "";
		try {
			// The sync manager instance is created before the cookie manager is read. Any
			// exception here or during parsing is caught and treated as no live cookie.
			CookieSyncManager.createInstance(context);
			CookieManager  cookieManager = CookieManager.getInstance();
			String tempCookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			if(tempCookieStr == null){
				return "";
			}
			String[] tempCookies = tempCookieStr.split(";");
			for (String tempCookie : tempCookies) {
				String[] keyValue = tempCookie.split("=");
				// The key is trimmed and upper-cased, so " sp_login=abc" yields "abc". A later
				// match overwrites an earlier one, and a matching pair with no "=" throws and ends
				// as "".
				if (COOKIE_LOGIN_KEY.equals(keyValue[0].trim().toUpperCase())) {
					cookieStr = keyValue[1];
				}
			}
			MLog.d(TAG, "@@ getLoginCookie:" + !TextUtils.isEmpty(cookieStr));
		}catch ( Exception ex ){
			cookieStr = "";
		}

		// fall back to the last saved cookie when the web view has none
		String savedStr = getLoginCookiePreference(context);
		// With no live cookie the saved value is returned, or "" when neither exists.
		if(TextUtils.isEmpty(cookieStr)){
			if(TextUtils.isEmpty(savedStr)){
				return cookieStr;
			}else{
				saveLoginCookiePreference(context,savedStr);
				return savedStr;
			}
		}else{
			saveLoginCookiePreference(context,cookieStr);
			return cookieStr;
		}
	}

	public static String getNotificationAppId(Context context){
		PreferencesUtils pu = new PreferencesUtils(context);
		String id = pu.getCommonString("XMPP_APPID");
		MLog.d(TAG, "@@ getNotificationAppId:" + id);
		return id;
	}
	
	public static void saveLoginCookiePreference(Context context, String str) {
		// Null or empty input is ignored, so these setters never clear a stored value.
		if(TextUtils.isEmpty(str)){
			return;
		}
		PreferencesUtils pu = new PreferencesUtils(context);
        pu.setCommonString(LOGIN_COOKIE, str);
        MLog.d(TAG, "------saveLoginCookie:" + !TextUtils.isEmpty(str));
	}
	
	public static String getLoginCookiePreference(Context context) {
		PreferencesUtils pu = new PreferencesUtils(context);
		String loginCookie =pu.getCommonString(LOGIN_COOKIE);
		MLog.d(TAG, "------getLoginCookie:" + !TextUtils.isEmpty(loginCookie));
		return loginCookie;
	}
	public static void savePollDomainPreference(Context context, String str) {
		if(TextUtils.isEmpty(str)){
			return;
		}
		PreferencesUtils pu = new PreferencesUtils(context);
		pu.setCommonString(POLL_DOMIAN, str);
		MLog.d(TAG, "------savePollDomain:" + str);
	}
	
	public static String getPollDomainPreference(Context context) {
		PreferencesUtils pu = new PreferencesUtils(context);
		String pollDomain =pu.getCommonString(POLL_DOMIAN);
		MLog.d(TAG, "------getPollDomain:" + pollDomain);
		return pollDomain;

	}

}
