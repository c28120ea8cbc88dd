/*
 * Static entry point that game code calls to drive the SDK. It converts region, market and
 * server-mode values to and from the strings and integers used by native code and stored settings,
 * and forwards most requests to native code as JSON messages whose "method" field is an enum
 * ordinal. initialize stores credentials, sets logging from a native debug flag and an optional
 * JSON file on external storage, records the root activity, starts Platform and sends the native
 * init request, then may apply a development host configuration. The lifecycle methods share
 * static state: a paused flag, the resume-ad counter in CNAdController and the update helper in
 * GlobalVAR.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sydelix.advertise.RalnevanAdvertise;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginListener;
import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class Ralnevan {
	private static final String TAG = "Ralnevan";

	public enum Region {
		US, JP, CN, TW;

		/**
		 * Matches by exact, case-sensitive comparison with toString, so "cn" falls through to JP
		 * with an error log. The value must be non-null because equals is called on it.
		 */
		public static Region fromString(String value) {
			for(Region region : values()) {
				if(value.equals(region.toString())) {
					return region;
				}
			}

			MLog.e(TAG, "unknown region:" + value );
			return JP;
		}

		public String toString() {
			switch(this) {
			case US:
				return "US";

			case JP:
				return "JP";

			case CN:
				return "CN";

			case TW:
				return "TW";

			default:
				MLog.e(TAG, "unknown region:" + this);
				return "JP";
			}
		}

		/**
		 * Maps an ordinal back to a constant, the inverse of the "region" field sent in
		 * initialize; for example 2 gives CN, and anything outside 0 to 3 logs and gives JP.
		 */
		public static Region fromInt(int i) {
			for(Region region : values()) {
				if(i == region.ordinal()) return region;
			}

			MLog.e(TAG, "unknown region:"+ i );
			return JP;
		}
	}

	public enum MarketCode {
		RALNEVAN, GOOGLE_ANDROID_MARKET;

		/**
		 * Trims and lowercases before comparing, so " AMKT " gives GOOGLE_ANDROID_MARKET. Null,
		 * blank and unknown codes all give RALNEVAN; only unknown codes log a warning.
		 */
		public static MarketCode fromString(String str) {
			if(str == null || str.trim().length() == 0) return RALNEVAN;

			String code = str.trim().toLowerCase();

			if(code.equals("amkt")) {
				return GOOGLE_ANDROID_MARKET;
			} else if(code.equals("mbga")) {
				return RALNEVAN;
			}

			MLog.w(TAG, "unknown market code:" + str);
			return RALNEVAN;
		}

		/**
		 * Returns the same short codes that fromString accepts, so the two round-trip.
		 */
		public String toString() {
			switch(this) {
			case RALNEVAN:
				return "mbga";

			case GOOGLE_ANDROID_MARKET:
				return "amkt";

			default:
				return "mbga";
			}
		}
	}

	public enum ServerMode {
		SANDBOX,
		PRODUCTION,
		UNKNOWN,
		RESERVED0,
		RESERVED1,
		RESERVED2,
		RESERVED3;

		/**
		 * Inverse of toInt rather than of ordinal: UNKNOWN sits at ordinal 2, so each reserved
		 * mode is matched at its ordinal minus one. For example RESERVED0.ordinal() is 3, so
		 * fromInt(2) gives RESERVED0, matching toInt. Values such as -1 or 6 log a warning and
		 * give UNKNOWN.
		 */
		public static ServerMode fromInt(int i) {
			if(i == ServerMode.SANDBOX.ordinal()) return ServerMode.SANDBOX;
			else if(i == ServerMode.PRODUCTION.ordinal()) return ServerMode.PRODUCTION;
			else if(i == ServerMode.RESERVED0.ordinal()-1) return ServerMode.RESERVED0;
			else if(i == ServerMode.RESERVED1.ordinal()-1) return ServerMode.RESERVED1;
			else if(i == ServerMode.RESERVED2.ordinal()-1) return ServerMode.RESERVED2;
			else if(i == ServerMode.RESERVED3.ordinal()-1) return ServerMode.RESERVED3;

			MLog.w(TAG, "unknown server mode:" + Integer.toString(i));
			return ServerMode.UNKNOWN;
		}

		/**
		 * This is the number sent to native code as "server_mode"; UNKNOWN has no wire value and
		 * maps to -1.
		 */
		public int toInt() {
			switch(this) {
			case SANDBOX: return 0;
			case PRODUCTION: return 1;
			case RESERVED0: return 2;
			case RESERVED1: return 3;
			case RESERVED2: return 4;
			case RESERVED3: return 5;
			default:
				return -1;
			}
		}
	}

	public static MarketCode getMarketCode() {
		return Platform.getInstance().getMarketCode();
	}

	public static String getSdkVersion() {
		return Platform.getInstance().getSdkVersion();
	}

	public interface PlatformListener {
		void onLoginRequired();

		void onLoginComplete(String username);

		void onLoginError(Error error);

		void onLoginCancel();

		void onSplashComplete();

		void onSwitchAccount();

		void onDashboardClose();

		void onUserFreeze();
	}

	public interface OnLogoutComplete {
		void onSuccess();

		void onCancel();
	}

	public static void loginWithUsernameAndPassword(String username, String password) {
		try {
			JSONObject json = new JSONObject();
			// Native code identifies the request by the enum ordinal, so reordering
			// NativeFunctions changes what every message means. A serialization or native failure
			// is logged here and never reaches the caller.
			json.put("method", NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD.ordinal());
			json.put("username", username);
			json.put("password", password);
			JNIProxy.callNative(json.toString());
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	public static void pushActivity(Activity activity) {
		ActivityStack.getInstance().push(activity);
		ActivityStorage.getInstance().setCurrent(activity);
	}

	/**
	 * Only removes the activity if it is the top entry, then makes whatever is now on top the
	 * current activity, so a stale pop leaves the stack unchanged.
	 */
	public static void popActivity(Activity activity) {
		ActivityStack.getInstance().popIfMe(activity);
		ActivityStorage.getInstance().setCurrent(ActivityStack.getInstance().peek());
	}

	public static Activity getCurrentActivity() {
		return ActivityStorage.getInstance().getCurrent();
	}

	public static void setCurrentActivity(Activity activity){
		ActivityStorage.getInstance().setCurrent(activity);
	}

	private static void registerResources(int xmlSplashId, int xmlCloseButtonId, int drawableCoinBlackId,
			int drawableCoinWhiteId, int marketId) {
		Platform.getInstance().registerResources(xmlSplashId, xmlCloseButtonId, drawableCoinBlackId,
				drawableCoinWhiteId, marketId);
	}

	public static void initialize(final Region region, final ServerMode serverMode,
			final String consumerKey, final String consumerSecret, final String appId, Activity rootActivity)
			throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
		// Only looks up resource ids here; registerRalnevanResource is where this instance is
		// given an activity through initialize.
		RalnevanResource R = RalnevanResource.getInstance();

		registerResources(R.getLayoutForId("ralnevan_splash"),
				R.getDrawableForId("ralnevan_close"),
				R.getDrawableForId("ralnevan_coin_blue"),
				R.getDrawableForId("ralnevan_coin_white"),
				R.getXmlForId("ralnevan_market"));

		GlobalVAR.gameId = appId;

		// Credentials are written to shared preferences only when the root activity is not a
		// RalnevanActivity.
		if( ! ( rootActivity instanceof RalnevanActivity ) ){
			PreferencesUtils pUtils = new PreferencesUtils(rootActivity);
			pUtils.setCommonString("mbga_appid", appId);
			pUtils.setCommonString("mbga_consumerKey", consumerKey);
			pUtils.setCommonString("mbga_consumerSecret", consumerSecret);
		}

		JSONObject developmentConfig = loadDevelopmentConfig();

		// Runs before the verbose log on the next line, so that line obeys the level chosen from
		// the development config.
		setupLogLevel(developmentConfig);
		MLog.v(TAG, "developmentConfig:" + developmentConfig);

		// The root activity is pushed before Platform is initialized, so getCurrentActivity
		// already returns it during that step.
		pushActivity(rootActivity);
		Context app = rootActivity.getApplication().getApplicationContext();
		CookieSyncManager.createInstance(app);
		Platform.getInstance().initialize(rootActivity, appId, region);

		try {
			JSONObject json = new JSONObject();
			json.put("method", NativeFunctions.REQUEST_INITIALIZE.ordinal());
			json.put("region", region.ordinal());
			json.put("server_mode", serverMode.toInt());
			json.put("consumer_key", consumerKey);
			json.put("consumer_secret", consumerSecret);
			json.put("app_id", appId);

			// fill carrier code
			json.put("carrier", Platform.getInstance().getCarrier());

			JNIProxy.callNative(json.toString());
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}

		// Runs after the native init request, so a development host configuration is applied on
		// top of the regular initialization; it only acts in RESERVED0 mode.
		loadHostConfigForDevelopment(region, serverMode, developmentConfig);

		GlobalVAR.initServerVariable();

		/*
		 * Reset the login complete flag.
		 */
		CNAdController.isLoginComplete = false;
	}

	public static void tick() {
		JNIProxy.tick();
	}

	public static void registerTick() {
		Platform.getInstance().registerTick();
	}

	/**
	 * Resource setup failures are only logged, so later id lookups may fail if the activity could
	 * not be used. The user agent is taken from a throwaway WebView before GlobalVAR.init and the
	 * data collection calls.
	 */
	public static void registerRalnevanResource(final Activity activity, final String resource_h) {
		RalnevanResource R = RalnevanResource.getInstance();
		try {
			R.initialize(activity);
		} catch (Exception e) {
			Log.d(TAG, "Resource h");
		}

		GlobalVAR.userAgent = (new WebView(activity.getApplicationContext())).getSettings().getUserAgentString();

		GlobalVAR.init(activity);

		DataCollectCenter.getInstance().init(activity.getApplicationContext());
		DataCollectCenter dc = DataCollectCenter.getInstance();
		dc.getDeviceInfo();
		dc.getNetWorkStatus();
        dc.getGameInfo();
	}

	public static void addPlatformListener(PlatformListener listener) {
		Platform.getInstance().addPlatformListener(listener);
	}

	public static void removePlatformListener(PlatformListener listener) {
		Platform.getInstance().removePlatformListener(listener);
	}

	/**
	 * The native login-status check is sent only when the alliance layer calls finishLogin. An
	 * update helper is created only when an update is needed and the launch was not a shortcut; it
	 * is kept in GlobalVAR so onStop can destroy it.
	 */
	public static void checkLoginStatus() {
		// 渠道的登录前处理完成后回调 finishLogin
		RalnevanAlliance.getInstance().doTaskBeforeLogin(Ralnevan.getCurrentActivity(), new RalnevanAllianceLoginListener(){
			@Override
			public void finishLogin(boolean isNeedUpdate) {

				try {
					JSONObject json = new JSONObject();
					json.put("method", NativeFunctions.CHECK_LOGIN_STATUS.ordinal());
					JNIProxy.callNative(json.toString());

					if (isNeedUpdate && !GlobalVAR.isShortCut) {
						GlobalVAR.sdkHelper = new SDKHelper(GlobalVAR.gameActivity, GlobalVAR.affcode);
						GlobalVAR.sdkHelper.doUpdate();
					}
				} catch (final Exception e) {
					MLog.e(TAG, "json serialize error:", e);
				}
			}
		});

		// Resets the resume-ad counter when checkLoginStatus returns, whether or not finishLogin
		// has run yet.
		CNAdController.counter = 0;
	}

	public static void showLoginDialog() {
		try {
			JSONObject json = new JSONObject();
			json.put("method", NativeFunctions.SHOW_LOGIN_DIALOG.ordinal());
			JNIProxy.callNative(json.toString());
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
	public static void showLogoutDialog(final OnLogoutComplete listener) {
		/* 暂不实现 */
	}

	public static void hideSplashScreen() {
		try {
			// An SDKException is printed and swallowed, so the caller cannot tell whether the
			// splash was hidden.
			LoginController.getInstance().hideSplashScreen();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts as paused; onResume and onRestart clear it, and onPause and onStop set it.
	 */
	private static boolean _rootActivityPaused = true;

	public static boolean isRootActivityPaused() {
		return _rootActivityPaused;
	}

	public static void onCreate(){
		DynamicMenuBarController.regRef();
	}

	public static void onPause() {
		_rootActivityPaused = true;
		Platform.getInstance().pause();

		/* addtional JAVA implementations */
		try {
			LoginController.getInstance().onPause();
			WebDialogController.getInstance().onPause();
		} catch (SDKException e) {
			e.printStackTrace();
		}

		/* resume ad */
		CNAdController.counter++;

		// dataLog
		DataCollectCenter dc = DataCollectCenter.getInstance();
		dc.end();
	}

	public static void onResume() {
		_rootActivityPaused = false;
		Platform.getInstance().resume();

		/* resume ad */
		if(CNAdController.isLoginComplete && CNAdController.resumeAdFlag&&(CNAdController.counter>0)) {
			CNAdController cnAdCon = CNAdController.getInstance();
			cnAdCon.showResumeAd();
			CNAdController.counter = 0;
		}

		//dataLog
		DataCollectCenter dc = DataCollectCenter.getInstance();
		dc.start();

		// advertise
		RalnevanAdvertise.getInstance().doResume(getCurrentActivity());
	}

	public static void onStop() {
		_rootActivityPaused = true;
		Platform.getInstance().stop();
		// The helper is nulled after destroy, so a second onStop does not destroy it again.
		if (GlobalVAR.sdkHelper != null) {
			GlobalVAR.sdkHelper.destroy();
			GlobalVAR.sdkHelper = null;
		}

		DynamicMenuBarController.unRegRef();
		DynamicMenuBarController.recycleRes();

		//dataLog
		DataCollectCenter dc = DataCollectCenter.getInstance();
		dc.destroy();
	}

	public static void onRestart() {
		_rootActivityPaused = false;
		Platform.getInstance().restart();
	}

	public static boolean isInitialized() {
		return Platform.getInstance().isReady();
	}

	/**
	 * A marker file in the root of external storage; only its presence is checked, never its
	 * contents.
	 */
	private static boolean checkExistDebugFile() {
		File sdcard = Environment.getExternalStorageDirectory();
		String filepath = sdcard.getAbsolutePath() + "/.ralnevan.debug";
		File f = new File(filepath);
    	return f.exists();
	}

	/**
	 * Returns null when the file is absent. Lines are joined without separators, which JSON
	 * tolerates. An empty file or invalid JSON makes the JSONObject constructor throw, which is
	 * logged, and null is returned as well.
	 */
	public static JSONObject loadDevelopmentConfig() {

		File sdcard = Environment.getExternalStorageDirectory();
		String filepath = sdcard.getAbsolutePath() + "/.ralnevan.debug.internal.json";
		File f = new File(filepath);
		if(!f.exists()) {
    		MLog.v(TAG, "internal config file not found");
    		return null;
		}

		BufferedReader br = null;
		StringBuffer buffer = new StringBuffer();

		try {
			br = new BufferedReader(new FileReader(filepath));

			while(br.ready()) {
    			String line = br.readLine();
    			buffer.append(line);
    		}
    	}catch (FileNotFoundException e) {
    		MLog.v(TAG, "file read error:", e);
    	} catch (IOException e) {
    		MLog.v(TAG, "file read error:", e);
		}finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					MLog.v(TAG, "file read error:", e);
				}
			}
		}

		JSONObject json = null;
		try {
			json = new JSONObject(buffer.toString());

		}catch (final JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
		}

		return json;
	}

	/**
	 * Acts only in RESERVED0 mode with a config present. It reads
	 * config.regions.<REGION>.hostConfig, for example regions.CN.hostConfig for CN, and sends it
	 * to native code as a string. Any missing key raises JSONException, which is logged, and
	 * nothing is sent or refreshed.
	 */
	private static void loadHostConfigForDevelopment(Region region, ServerMode serverMode, JSONObject config) {
		if(serverMode != ServerMode.RESERVED0) {
			MLog.v(TAG, "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + serverMode);
			return;
		}

		if(config == null) {
			MLog.v(TAG, "Internal development config not found.");
			return;
		}

		try {
			JSONObject regions = config.getJSONObject("regions");
			JSONObject reg = regions.getJSONObject(region.toString());
			JSONObject hostConfig = reg.getJSONObject("hostConfig");

			JSONObject json = new JSONObject();
			json.put("method", NativeFunctions.SET_HOST_CONFIG.ordinal());
			json.put("config", hostConfig.toString());

			JNIProxy.callNative(json.toString());

			try {
				// ServerConfig is refreshed only after native code has received the new host
				// configuration.
				ServerConfig.getInstance().refresh();

			} catch (SDKException e) {
				MLog.e(TAG, "ServerConfig is not initialized.", e);
			}

		}catch (JSONException e) {
			MLog.v(TAG, "loadHostConfigForDevelopment does not complete:", e);
		}
	}

	private static void setupLogLevel(JSONObject developmentConfig) {
		boolean isDebugBuild = false;
        try {
            JSONObject json = new JSONObject();
            json.put("method", NativeFunctions.IS_DEBUG_BUILD.ordinal());
            String response = JNIProxy.callNative(json.toString());
            // Boolean.valueOf is true only for "true" in any case; any other response, null, or an
            // exception above leaves release-build behaviour.
            isDebugBuild = Boolean.valueOf(response);
        } catch (final Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }


        // In a debug build, the JSON config decides both debug and verbose logging, each
        // defaulting to off, and the marker file is consulted only when no config exists. In a
        // release build only the marker file can turn on debug logging, and verbose logging is
        // never set here.
        if(isDebugBuild) {
        	// for debug build.
        	if(developmentConfig == null) {
        		if(checkExistDebugFile()) {
        			MLog.setDebugLogEnabled(true);
        		}
        	}
        	else {
        		MLog.setDebugLogEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
        		MLog.setVerboseLogEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
        	}
        }
        else{
        	// for production
        	if(checkExistDebugFile()) {
        		MLog.setDebugLogEnabled(true);
        	}
        }
	}



    private static final String NATIVE_SDK_INIT_VALUE_TAG = "native_sdk_init_value";
    private static final String PLATFORM_ENV = "platformEnv";

    private static final String SANDBOX_ENV = "SANDBOX";
    private static final String PRODUCTION_ENV = "PRODUCTION";

    /**
     * Scans the XML until the first native_sdk_init_value start tag and reads its platformEnv
     * attribute. A debuggable app with a development config may override that value. The chosen
     * string is stored under XMP_ENV and mapped to a mode.
     */
    public static ServerMode getPlatformEnvironment(Activity activity, int xmlId)
            throws XmlPullParserException, IOException {

    	XmlResourceParser xrp = activity.getApplicationContext().getResources().getXml(xmlId);
    	ServerMode platformEnv = ServerMode.SANDBOX;

        String env = "";
        // The break leaves the loop at the matching tag; without a match env stays "" and the loop
        // ends at END_DOCUMENT.
        while(xrp.getEventType() != XmlResourceParser.END_DOCUMENT){

            if(xrp.getEventType() == XmlResourceParser.START_TAG){
  	           String name = xrp.getName();
  	           if(name.equals(NATIVE_SDK_INIT_VALUE_TAG)){
  	        	   env = xrp.getAttributeValue(null, PLATFORM_ENV);
  	        	   break;
  	           }
  		   }
            xrp.next();
    	}

        xrp.close();

        JSONObject developmentConfig = loadDevelopmentConfig();

        // The override from external storage is honoured only when the app's FLAG_DEBUGGABLE bit
        // is set.
        if(developmentConfig != null
                && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        	env = developmentConfig.optString(PLATFORM_ENV, env);
        }


        SharedPreferences sharedPref = activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    // store the environment in preferences
	    editor.putString("XMP_ENV", env);


        // Only the exact strings "SANDBOX" and "PRODUCTION" select those modes. Anything else,
        // such as "STAGING" or "", selects RESERVED0 and stores "RESERVED0" over the raw value.
        if(env.equals(SANDBOX_ENV)) {
            platformEnv = ServerMode.SANDBOX;

        } else if(env.equals(PRODUCTION_ENV)) {
            platformEnv = ServerMode.PRODUCTION;

        } else {
        	platformEnv = ServerMode.RESERVED0;
            editor.putString("XMP_ENV", ServerMode.RESERVED0.name());
        }

        // The editor is committed once, after the fallback branch may have replaced XMP_ENV, so
        // only the final value is saved.
        editor.commit();

        CNSlideDialog.serverMode = platformEnv;

        return platformEnv;
    }
}
