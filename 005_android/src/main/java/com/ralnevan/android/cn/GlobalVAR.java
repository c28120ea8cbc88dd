/*
 * Holds process-wide static settings shared across the SDK: the game activity and its class,
 * device and platform identifiers, values from the resource configuration, a token directory
 * chosen by region, and server URLs and cookie domains taken from the server configuration. init
 * must run with the game activity before the device fields are read, and initServerVariable fills
 * the server fields from CNServerConfig.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

public class GlobalVAR {
	public static Activity gameActivity;
	public static Class<Activity> gameActivityClass = null;
	public static SDKHelper sdkHelper;
	public static String packageName;
	public static String userAgent;
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static String TOKEN_PATH;

	public static final String TOKEN_FILE = "ralnevan.tn";

	public static final int CONNECTION_TIMEOUT_SEC = 30000;
	public static final int SO_TIMEOUT_SEC = 30000;
	/** 短信服务运营商号码 **/
	public static final String SEND_MESSAGE_PHONE = "106900000000";
	public static String API_SSL_SERVER;
	public static String API_SERVER;
	public static String API_SSL_SERVER_PATH;
	public static String API_SERVER_PATH;
	public static String COOKIE_DOMAIN;
	public static String DOMAIN_ALL;

	public static final int ALLIANCE_REQUEST_CODE = 1;

	/**
	 * Equals 300000, which is five minutes when read as milliseconds.
	 */
	public static final int ONLINE_REQUEST_INTERVAL = 5 * 60 * 1000;

	public static Ralnevan.Region REGION;

	// phone info
	public static String imsi;
	public static String imei;
	public static String mac;
	public static String serialno;
	public static String androidId;
	public static String affcode;
	public static String appVersion;
	public static String gameId;
	public static int deviceId;
	public static String deviceName;
	public static String carrier;
	// platform informations//
	public static String platformOs;
	public static String platformOsVersion;
	public static String registerMessageContent;
	public static String channelid;
	public static String mSmartMadTrackingCode;

	public static void init(Activity gameActivity) {
		GlobalVAR.gameActivity = gameActivity;
		MLog.d(
				"jzf",
				"gameActivity=" + GlobalVAR.gameActivity);
		// The application context is used for the device lookups so they do not keep the activity
		// itself.
		Context context = GlobalVAR.gameActivity.getApplicationContext();
		imsi = Utility.getIMSI(context);
		imei = Utility.getIMEI(context);
		serialno = Utility.getSerialNo(context);
		androidId = Utility.getAndroidId(context);
		mac = Utility.getMac(context);

		deviceId = Utility.getDeviceId();
		deviceName = Utility.getDeviceName();
		carrier = Utility.getCarrier(context);
		// platform informations//
		platformOs = Utility.getPlatformOs();
		platformOsVersion = Utility.getPlatformOsVersion();

		// Built from the IMSI and IMEI read just above, so it must come after them.
		registerMessageContent = Utility.getMessageContent(imsi, imei);

		// Set Property for ralnevan resource
		RalnevanResource mRalnevanResource = RalnevanResource.getInstance();
		affcode = mRalnevanResource.getAffcode();
		appVersion = mRalnevanResource.getVersion();
		channelid = mRalnevanResource.getChannelId();
		mSmartMadTrackingCode = mRalnevanResource.getSmartMadId();

		String className = GlobalVAR.gameActivity.getComponentName()
				.getClassName();
		try {
			// The unchecked cast is needed because Class.forName returns Class<?>. If the lookup
			// fails, the field keeps its earlier value, which starts out as null.
			gameActivityClass = (Class<Activity>) Class.forName(className);
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}
	
	public void setRegion(Ralnevan.Region region) {
		REGION = region;		
		// The token directory is chosen by region: one fixed path for CN and another for every
		// other region.
		TOKEN_PATH = (REGION == Ralnevan.Region.CN) ? "/.ralnevan-cn/": "/.ralnevan-tw/";
	}
	
	public static void initServerVariable() {
		try {
			CNServerConfig cnServerConfig = (CNServerConfig) CNServerConfig.getInstance();
			COOKIE_DOMAIN = cnServerConfig.getWebHost();
			API_SSL_SERVER = cnServerConfig.getSslWebUrl();
			API_SERVER = cnServerConfig.getWebUrl();
			API_SSL_SERVER_PATH = API_SSL_SERVER + "/";
			// The *_PATH variants only add a trailing slash, so callers can append relative paths
			// directly.
			API_SERVER_PATH = API_SERVER + "/";		
			// A leading dot makes the cookie domain match the host and its subdomains, e.g.
			// "example.com" becomes ".example.com".
			DOMAIN_ALL = "." + COOKIE_DOMAIN;
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

}
