/*
 * Holds static CN and TW SDK state: device and app identity, screen size, region, token path and
 * server URLs. init(activity) fills the device fields from Utility and the app fields from
 * RalnevanResource, and measures the display. initServerVariable derives the host and URL strings
 * from CNServerConfig, and setRegion sets REGION and TOKEN_PATH. Other classes read these statics
 * directly, such as REGION and API_SERVER_PATH in CNPlatform, so these setup calls must run before
 * those reads, or the fields stay null or -1.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

/**
 * CN-specific global vars.
 */
public class GlobalVAR {
	/** User token(access token) path. */
	public static String TOKEN_PATH;

	/** connection timeout in milliseconds */
	public static final int CONNECTION_TIMEOUT_SEC = 30 * 1000;
	/** socket timeout in milliseconds */
	public static final int SO_TIMEOUT_SEC = 30 * 1000;
	/** user agent */
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	
	public static String userAgent;

	public static String packageName;
	public static Activity gameActivity;
	/**
	 * Stays null until init resolves the activity class, and remains null if that lookup fails.
	 */
	public static Class<Activity> gameActivityClass = null;
	
	/** user id */
	public static String userid = null;
	/** shared file name */
	public static final String TOKEN_FILE = "ralnevan.tn";
	/** send message phone */
	public static final String SEND_MESSAGE_PHONE = "106900000000";

	/** screen info */
	public static int screenWidth = -1;
	/**
	 * Both dimensions stay -1 until init measures the display.
	 */
	public static int screenHeight = -1;

	public static boolean userFreeze = false;

	public static boolean isShortCut = false;

	/** online request time */
	public static final int ONLINE_REQUEST_INTERVAL = 5 * 60 * 1000;

	/** alliance request code */
	public static final int ALLIANCE_REQUEST_CODE = 1;

	/** sdk helper */
	public static SDKHelper sdkHelper;


	/**
	 * COOKIE_DOMAIN with a leading dot, built in initServerVariable.
	 */
	public static String DOMAIN_ALL;

	public static String API_SSL_SERVER;

	public static String API_SERVER;

	public static String API_SSL_SERVER_PATH;

	public static String API_SERVER_PATH;

	private static String TAG = "GlobalVAR";

	public static String COOKIE_DOMAIN;

	public static String imsi;
	public static String imei;
	public static String mac;
	public static String serialno;
	public static String androidId;
	public static String affcode;
	public static String appVersion;
	public static String sdkVersion;
	public static String gameId;
	public static int deviceId;
	public static String deviceName;
	public static String carrier;
	public static String platformOs;
	public static String platformOsVersion;
	public static String registerMessageContent;
	public static String channelid;
	public static String mSmartMadTrackingCode;
	
	/**
	 * Null until setRegion runs. Code that checks for CN treats every other value as TW.
	 */
	public static Ralnevan.Region REGION;
	private Ralnevan.Region mRegion = null;
	
	/**
	 * Must run with a live activity, because it reads the application context, the component name
	 * and the window manager of that activity.
	 */
	public static void init(Activity activity) {
		gameActivity = activity;
    	MLog.d("jzf", "gameActivity=" + gameActivity);
		Context context = gameActivity.getApplicationContext();
		imsi = Utility.getIMSI(context);
		imei = Utility.getIMEI(context);
		serialno = Utility.getSerialNo(context);
		androidId = Utility.getAndroidId(context);
		mac = Utility.getMac(context);
		deviceId = Utility.getDeviceId();
		deviceName = Utility.getDeviceName();
		carrier = Utility.getCarrier(context);
		platformOs = Utility.getPlatformOs();
		platformOsVersion = Utility.getPlatformOsVersion();
		registerMessageContent = Utility
				.getMessageContent(imsi, imei);

		RalnevanResource R = RalnevanResource.getInstance();
		affcode = R.getAffcode();
		appVersion = R.getVersion();
		channelid = R.getChannelId();
		mSmartMadTrackingCode = R.getSmartMadId();

		sdkVersion = R.getSdkVersion();

		// The class is looked up by the name of the activity's component. A failed lookup is only
		// printed and leaves gameActivityClass null.
		String gameActivityClassName = gameActivity.getComponentName()
				.getClassName();
		try {
			gameActivityClass = (Class<Activity>) Class
					.forName(gameActivityClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// The pixel size is taken once, at the time init runs, and is not refreshed later.
		DisplayMetrics dm = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		MLog.d(TAG, new StringBuilder().append("screenwidth is ")
				.append(screenWidth).append("; screenheight is ")
				.append(screenHeight).toString());
	}
	
    /**
     * Although this is an instance method, it writes the static REGION and TOKEN_PATH. CN gives
     * "/.ralnevan-cn/", and any other value gives "/.ralnevan-tw/".
     */
    public void setRegion(Ralnevan.Region region) {
    	mRegion = region;
    	REGION = region;
    	TOKEN_PATH = (REGION == Ralnevan.Region.CN) ? "/.ralnevan-cn/" : "/.ralnevan-tw/";
    }
	
	/**
	 * For a web URL W and host H, the results are API_SERVER_PATH = W + "/" and DOMAIN_ALL = "." +
	 * H. If an SDKException is thrown, fields assigned before the failing call keep their new
	 * values and the rest keep their old ones.
	 */
	public static void initServerVariable() {
		try {
			ServerConfig cnServerConfig = CNServerConfig.getInstance();
			COOKIE_DOMAIN = cnServerConfig.getWebHost();
			
			API_SSL_SERVER =  cnServerConfig.getSslWebUrl();
			API_SERVER =   cnServerConfig.getWebUrl();
			API_SSL_SERVER_PATH = new StringBuilder().append(API_SSL_SERVER).append("/").toString();
			API_SERVER_PATH =  new StringBuilder().append(API_SERVER).append("/").toString();
			DOMAIN_ALL = new StringBuilder().append(".").append(COOKIE_DOMAIN).toString();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}
}
