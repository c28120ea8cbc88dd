package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sydelix.advertise.RalnevanAdvertise;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginListener;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * #Ralnevan is a class that provides APIs for application and service
 * initialization.
 * 
 * #Overview
 * 
 * {@link Ralnevan} contains the APIs for initializing the SDK, as well as
 * handling the Activity lifecycle events and dispatching them to the core.
 */
public class Ralnevan {
    private static final String TAG = "Ralnevan";

    /**
     * MarketCode enum type value indicates the market of Application.
     */
    public enum MarketCode {
        /**
         * Ralnevan market
         */
        RALNEVAN,
        /**
         * Google Android market
         */
        GOOGLE_ANDROID_MARKET;

        /**
         * Convert market code string to {@link MarketCode} value.
         *
         * @param value market code string
         * @return {@link MarketCode} value
         */
        public static MarketCode fromString(String value) {
            // Null, blank and unrecognized codes all default to RALNEVAN. Matching ignores case and
            // surrounding spaces, so " AMKT " gives GOOGLE_ANDROID_MARKET.
            if(value == null || value.trim().length() == 0) {
                return RALNEVAN;
            }else {
                String code = value.trim().toLowerCase();
                if (code.equals("amkt")) return GOOGLE_ANDROID_MARKET;
                else if (code.equals("mbga")) return RALNEVAN;
                else {
                    MLog.w(TAG, "unknown market code:" + value);
                    return RALNEVAN;
                }
            }
        }

        /**
         * Convert current enum value to string
         *
         * @return market code string
         */
        @Override
        public String toString() {
            switch (this) {
            case RALNEVAN:
                return "mbga";
            case GOOGLE_ANDROID_MARKET:
                return "amkt";
            }
            // Reached by no constant, since the switch covers both values.
            return "mbga";
        }
    }
    
    /**
     * The interface of login and logout process callback.
     */
    public static interface PlatformListener {
        /**
         *  It is called after login process is complete successfully.
         *  
         *  @param authorizationCode a string value of AuthorizationCode
         */
        public void onLoginComplete(String authorizationCode);

        /**
         * It is called if a login process was required
         */
        public void onLoginRequired();

        /**
         * It is called after login process is complete failed.
         * 
         * @param error error object
         */
        public void onLoginError(Error error);

        /**
         * It is called after login process is canceled.
         */
        public void onLoginCancel();

        /**
         * It is called after splash screen is dismissed.
         */
        public void onSplashComplete();

        /**
         * It is called when the user switches account.
         */
        public void onSwitchAccount();
        
        /**
         * It is called after web dashboard is dismissed.
         */
        public void onDashboardClose();

        /**
         * It is called when the server reports the user as frozen.
         */
        public void onUserFreeze();
    }
    
    /**
     * The interface of logout process callback.
     */
    public static interface OnLogoutComplete {
        /**
         *  It is called after logout process has completed.
         */
        public void onSuccess();
        
        /**
         *  It is called when logout process is canceled
         */
        public void onCancel();
    }
    
    /**
     * {@code Region} enum type value describe server region
     */
    public enum Region {
        /**
         * USA region
         */
        US,
        /**
         * Japan region
         */
        JP,
        /**
         * China region
         */
        CN,
        /**
         * Taiwan region
         */
        TW;

        /**
         * Convert string to {@code Region} value
         *
         * @param value the string value indicating {@code Region} value
         * @return the matching region, or JP if unknown or null
         */
        public static Region fromString(String value) {
            for (Region region : Region.values()) {
                // The match is case-sensitive, so "cn" is unknown and falls back to JP.
                if (region.toString().equals(value))
                    return region;
            }
            MLog.e(TAG, "unknown region:" + value);
            return JP;
        }

        /**
         * Convert current enum value to string
         *
         * @return string representing this value
         */
        @Override
        public String toString() {
            switch (this) {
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
         * Convert int to Region value
         *
         * @param value int value converting
         * @return Region value
         */
        public static Region fromInt(int value) {
            // Ints are ordinals, matching the region.ordinal() that initialize sends to native
            // code. Any value outside 0 to 3 yields JP.
            for (Region region : Region.values()) {
                if (value == region.ordinal())
                    return region;
            }
            MLog.e(TAG, "unknown region:" + value);
            return JP;
        }
    }
    
    /**
     * {@link ServerMode} determines whether use sandbox server or production
     * server.
     */
    public enum ServerMode {
        /**
         * sandbox server
         */
        SANDBOX,
        /**
         * production server
         */
        PRODUCTION,
        /**
         * unknown
         */
        UNKNOWN,

        RESERVED0,
        RESERVED1,
        RESERVED2,
        RESERVED3;

        /**
         * convert server mode int value to {@link ServerMode} value
         * @param value server mode int value
         * @return {@link ServerMode} value
         */
        public static ServerMode fromInt(int value) {
            // Ordinal 2 is taken by UNKNOWN, so each reserved mode's int is its ordinal minus one:
            // RESERVED0 has ordinal 3 and int 2, RESERVED3 has ordinal 6 and int 5. This keeps
            // fromInt the inverse of toInt.
            if (value == SANDBOX.ordinal()) {
                return SANDBOX;
            } else if (value == PRODUCTION.ordinal()) {
                return PRODUCTION;
            } else if (value == RESERVED0.ordinal() - 1) {
                return RESERVED0;
            } else if (value == RESERVED1.ordinal() - 1) {
                return RESERVED1;
            } else if (value == RESERVED2.ordinal() - 1) {
                return RESERVED2;
            } else if (value == RESERVED3.ordinal() - 1) {
                return RESERVED3;
            } else {
                MLog.w(TAG, "unknown server mode:" + Integer.toString(value));
                return UNKNOWN;
            }
        }

        /**
         * convert {@link ServerMode} value to int value
         *
         * @return server mode int value
         */
        public int toInt() {
            switch (this) {
            case SANDBOX:
                return 0;
            case PRODUCTION:
                return 1;
            case RESERVED0:
                return 2;
            case RESERVED1:
                return 3;
            case RESERVED2:
                return 4;
            case RESERVED3:
                return 5;
            }
            // UNKNOWN has no int of its own and maps to -1, which fromInt turns back into UNKNOWN
            // through its final branch.
            return -1;
        }
    }
    
    /**
     * Returns the market code of Application.
     * 
     * @return {@link MarketCode} value of Application
     */
    public static MarketCode getMarketCode() {
        return Platform.getInstance().getMarketCode();
    }
    
    /**
     * Returns the current SDK version.
     * 
     * @return the SDK version string
     */
    public static String getSdkVersion() {
        return Platform.getInstance().getSdkVersion();
    }

    static public void loginWithUsernameAndPassword(String username, String password) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD.ordinal());
            json.put("username", username);
            json.put("password", password);
            // Serialization or native call failures are only logged, so the caller gets no error.
            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }
    
    /**
     * Adds the specified activity referance to ActivityStack.
     * 
     * @param activity a instance of activity.
     */
    public static void pushActivity(Activity activity) {
        ActivityStack.getInstance().push(activity);
        // The pushed activity also becomes the current one that getCurrentActivity returns.
        ActivityStorage.getInstance().setCurrent(activity);
    }
    
    /**
     * Removes the specified activity referance from ActivityStack.
     * 
     * @param activity a instance of activity that removes.
     */
    public static void popActivity(Activity activity) {
        // After the pop, the current activity is reset to whatever is now on top of the stack.
        ActivityStack.getInstance().popIfMe(activity);
        ActivityStorage.getInstance().setCurrent(ActivityStack.getInstance().peek());
    }

    /**
     * Returns the current {@link Activity} object on which SDK is controlling. 
     * 
     * @return the current {@link Activity} object
     */
    public static Activity getCurrentActivity() {
        return ActivityStorage.getInstance().getCurrent();
    }
    /**
     * Sets the current {@link Activity} object which SDK is controlling.
     * 
     * @param activity {@link Activity} object which SDK is controlling
     */
    public static void setCurrentActivity(Activity activity) {       
        ActivityStorage.getInstance().setCurrent(activity);
    }
    
    private static void registerResources(int splashLayout, int closeButton, int coinBlue, int coinWhite, int marketId) {
        Platform.getInstance().registerResources(splashLayout, closeButton, coinBlue,coinWhite, marketId);
    }

    /**
     * The initialize method initializes the SDK.
     * 
     * @param region {@link Region} that use this application
     * @param serverMode Determine whether use sandbox or production
     * @param consumerKey consumer key
     * @param consumerSecret consumer secret
     * @param appId application id
     * @param rootActivity root {@link Activity} which use SDK
     *                     First user interaction include SDK will happen on this Activity
     */
    public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret
                                  , String appId, Activity rootActivity) throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
        RalnevanResource R = RalnevanResource.getInstance();

        registerResources(R.layout.get("ralnevan_splash"),
                          R.drawable.get("ralnevan_close"),
                          R.drawable.get("ralnevan_coin_blue"),
                          R.drawable.get("ralnevan_coin_white"),
                          R.xml.get("market"));
        GlobalVAR.gameId = appId;
        JSONObject developmentConfig = loadDevelopmentConfig();
        // Log levels are set before the first verbose log below, so that line already follows the
        // development config.
        setupLogLevel(developmentConfig);

        MLog.v(TAG,"developmentConfig:" + developmentConfig);
        // The root activity must be on the stack and current before the platform initializes,
        // because later calls such as checkLoginStatus resolve the activity through
        // getCurrentActivity.
        pushActivity(rootActivity);
        Context context = rootActivity.getApplication().getApplicationContext();
        // CookieSyncManager.createInstance must run before any CookieSyncManager.getInstance call.
        CookieSyncManager.createInstance(context);        
        Platform.getInstance().initialize(rootActivity, appId, region);
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.REQUEST_INITIALIZE.ordinal());
            json.put("region", region.ordinal());
            json.put("server_mode", serverMode.toInt());
            json.put("consumer_key", consumerKey);
            json.put("consumer_secret", consumerSecret);
            json.put("app_id", appId);
            json.put("carrier",Platform.getInstance().getCarrier());
            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
        // This runs after REQUEST_INITIALIZE has been sent, so the development host config is
        // applied on top of the native initialization and not before it.
        loadHostConfigForDevelopment(region, serverMode, developmentConfig);
        
        GlobalVAR.initServerVariable();
    }
    
    public static void tick() {
        JNIProxy.tick();
    }
    
    public static void registerTick() {
        Platform.getInstance().registerTick();
    }
    
    public static void registerRalnevanResource(Activity activity, String resourceClassName){
        RalnevanResource R = RalnevanResource.getInstance();

        // Resource lookup failures are only printed. The user agent and GlobalVAR setup still run.
        try {
            R.initialize(activity, resourceClassName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        // The WebView is created only to read the default user agent string.
        GlobalVAR.userAgent = new WebView(activity.getApplicationContext()).getSettings().getUserAgentString();
        GlobalVAR.init(activity);

        DataCollectCenter dc = DataCollectCenter.getInstance();
        dc.init(activity.getApplicationContext());
        dc.getDeviceInfo();
        dc.getNetWorkStatus();
        dc.getGameInfo();
    }
    
    /**
     * Add a listener of platform events.
     * 
     * @param listener see {@link PlatformListener}
     */
    public static void addPlatformListener(PlatformListener listener) {
        Platform.getInstance().addPlatformListener(listener);
    }
    /**
     * Remove a listener of platform events.
     * 
     * @param listener the listener of platform events, see {@link PlatformListener}.
     */
    public static void removePlatformListener(PlatformListener listener) {
        Platform.getInstance().removePlatformListener(listener);
    }
    
    /**
     * Checks the login status of the user, after running the alliance
     * pre-login tasks, and starts the SDK update if one is needed.
     */
    public static void checkLoginStatus() {        
        RalnevanAlliance.getInstance().doTaskBeforeLogin(getCurrentActivity() ,new RalnevanAllianceLoginListener(){

			@Override
			public void finishLogin(boolean isNeedUpdate) {
				try {
					JSONObject json = new JSONObject();
					json.put("method", JNIProxy.NativeFunctions.CHECK_LOGIN_STATUS.ordinal());
					JNIProxy.callNative(json.toString());
					// The SDK update starts only after the native login check has been requested.
					// A JSON failure skips both.
					if (isNeedUpdate){
						GlobalVAR.sdkHelper = new SDKHelper(GlobalVAR.gameActivity,GlobalVAR.affcode);
						GlobalVAR.sdkHelper.doUpdate();
					}
				} catch (Exception e) {
					MLog.e(TAG, "json serialize error:", e);
				}
				// Pauses that happen before login finishes are discarded, so they do not trigger a
				// resume ad on the next onResume.
				CNAdController.counter = 0;				
			}
        	
        });
    }
    
    /**
     * This interface can use for showing sdk login dialog.
     */
    public static void showLoginDialog() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.SHOW_LOGIN_DIALOG.ordinal());
            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }
    
    /**
     * Logout is not supported; this method does nothing.
     */
    public static void showLogoutDialog(OnLogoutComplete onComplete) {
    }

    /**
     * This interface can use for hide splash screen manually. 
     */
    public static void hideSplashScreen() {

        try {
            LoginController.getInstance().hideSplashScreen();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }
    
    // ============ Lifecycle =======================

    private static boolean _rootActivityPaused = true;
    static public boolean isRootActivityPaused() {
        return _rootActivityPaused;
    }
      
    static public void onCreate() {
        DynamicMenuBarController.regRef();
    }
    
    static public void onPause() {
        _rootActivityPaused = true;
        Platform.getInstance().pause();
        try {
            LoginController.getInstance().onPause();
            WebDialogController.getInstance().onPause();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        // Every pause is counted. onResume shows one resume ad when the count is above zero and
        // then resets it.
        CNAdController.counter++;
        DataCollectCenter.getInstance().end();
    }

    static public void onResume() {
        _rootActivityPaused = false;
        Platform.getInstance().resume();
        if(CNAdController.counter > 0){
        	CNAdController controller = CNAdController.getInstance();
        	controller.showResumeAd();
        	CNAdController.counter = 0;
        }
        RalnevanAdvertise.getInstance().doResume(getCurrentActivity());
        DataCollectCenter.getInstance().start();
    }

    static public void onStop() {
        _rootActivityPaused = true;
        Platform.getInstance().stop();
        // The helper is nulled after destroy, so a second onStop does not destroy it again.
        if(GlobalVAR.sdkHelper != null){
        	GlobalVAR.sdkHelper.destroy();
        	GlobalVAR.sdkHelper = null;
        }
        DynamicMenuBarController.unRegRef();
        DynamicMenuBarController.recycleRes();
        DataCollectCenter.getInstance().destroy();
    }
        
    static public void onRestart() {
        _rootActivityPaused = false;
        Platform.getInstance().restart();
    }
    
    static public void onNewIntent(Intent intent) {
        // Replaces the intent of the current activity, so later getIntent calls there see the new
        // one.
        getCurrentActivity().setIntent(intent);
    }
    
    static public boolean isInitialized() {
        return Platform.getInstance().isReady();
    }

    private static final String NATIVE_SDK_INIT_VALUE_TAG = "native_sdk_init_value";
    private static final String PLATFORMENV = "platformEnv";
    private static final String SANDBOX = "SANDBOX";
    private static final String PRODUCTION = "PRODUCTION";
    
    private static boolean checkExistDebugFile() {
        File dir = Environment.getExternalStorageDirectory();
        String filepath = dir.getAbsolutePath() + "/.ralnevan.debug";
        File file = new File(filepath);

        return file.exists();
    }

    public static JSONObject loadDevelopmentConfig() {
        File dir = Environment.getExternalStorageDirectory(); 
        String filepath = dir.getAbsolutePath() + "/.ralnevan.debug.internal.json";

        File file = new File(filepath);
        if(!file.exists()) {
            MLog.v(TAG, "internal config file not found");
            return null;
        }
        
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();
        try {
            br = new BufferedReader(new FileReader(filepath));
            // Lines are joined without separators, which is harmless for JSON. After a read error,
            // whatever text was gathered is still parsed, and text that is not a JSON object
            // yields null.
            while (br.ready()) {
                buffer.append(br.readLine());
            }
        } catch (FileNotFoundException e) {
            MLog.v(TAG, "file read error:", e);
        } catch (IOException e) {
            MLog.v(TAG, "file read error:", e);
        } finally {
            try {
                if (br != null) br.close();                
            } catch (IOException e) {
                MLog.v(TAG, "file read error:", e);
            }
        }
        
        try {
            return new JSONObject(buffer.toString());
        } catch (JSONException e) {
            MLog.e(TAG, "json serialize error:", e);
            return null;
        }
    }
    
    private static void loadHostConfigForDevelopment(Region region, ServerMode serverMode, JSONObject config) {
        // All three guards must pass before any host override is sent: server mode RESERVED0, a
        // parsed development config, and a debug build.
        if(serverMode != ServerMode.RESERVED0) {
            MLog.v(TAG, "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + serverMode);
            return;
        }

        if(config == null) {
            MLog.v(TAG, "Internal development config not found.");
            return;
        }

        if(!isDebugBuild()) {
            MLog.v(TAG, "loadHostConfigForDevelopment skiped.  not a debug build.");
            return;
        }
        try {
            // A missing regions, region or hostConfig key throws JSONException, which is logged,
            // so the host override and the refresh are both skipped. Region keys are matched by
            // Region.toString(), such as "CN".
            JSONObject regions = config.getJSONObject("regions");
            JSONObject reg = regions.getJSONObject(region.toString());
            JSONObject hostConfig = reg.getJSONObject("hostConfig");
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.SET_HOST_CONFIG.ordinal());
            json.put("config", hostConfig.toString());
            JNIProxy.callNative(json.toString());
            
            // ServerConfig is refreshed only after the native side has received the host config.
            try {
                ServerConfig.getInstance().refresh();
            } catch (SDKException e) {
                MLog.e(TAG, "ServerConfig is not initialized.", e);
            }
        } catch (JSONException e) {
            MLog.v(TAG, "loadHostConfigForDevelopment does not complete:", e);
        } 
    }
    
    private static boolean isDebugBuild() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.IS_DEBUG_BUILD.ordinal());
            String response = JNIProxy.callNative(json.toString());
            // Boolean.valueOf gives true only for "true" in any letter case. A null or any other
            // response counts as not a debug build, and so does a failure to build or send the
            // request.
            return Boolean.valueOf(response);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
            return false;
        }
    }

    private static void setupLogLevel(JSONObject developmentConfig) {
        
        boolean isDebugBuild = isDebugBuild();

        // In a debug build with a development config, the config flags decide and the marker file
        // is ignored. Verbose logging can only be turned on through the config in a debug build.
        if (isDebugBuild) {
            if (developmentConfig == null) {
                if(checkExistDebugFile()) {
                    MLog.setDebugLogEnabled(true);
                }
            } else {
                MLog.setDebugLogEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
                MLog.setVerboseLogEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
            }
        } else {
            // Outside debug builds, only the presence of the marker file turns on debug logging.
            if (checkExistDebugFile()) {
                MLog.setDebugLogEnabled(true);
            }
        }
    }

    /**
     * 从资源文件中获取环境变量
     * 
     * @param activity activity whose resources hold the XML
     * @param xmlId id of the XML resource
     * @return the configured {@link ServerMode}
     * @throws XmlPullParserException
     * @throws IOException
     */
    static public ServerMode getPlatformEnvironment(Activity activity, int xmlId)
            throws XmlPullParserException, IOException {
        XmlResourceParser xrp = activity.getApplicationContext().getResources().getXml(xmlId);

        ServerMode platformEnv = ServerMode.SANDBOX;
        String env = "";
        // Scanning stops at the first native_sdk_init_value tag. If no such tag is found, env
        // stays empty and the mode resolves to RESERVED0.
        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                String name = xrp.getName();
                if (name.equals(NATIVE_SDK_INIT_VALUE_TAG)) {
                    env = xrp.getAttributeValue(null, PLATFORMENV);
                    break;
                }
            }
            xrp.next();
        }

        xrp.close();
        // The development file may override the XML value only in a debug build. When the file has
        // no platformEnv key, the XML value is kept.
        JSONObject developmentConfig = loadDevelopmentConfig();
        if(developmentConfig != null && isDebugBuild()) {
            env = developmentConfig.optString("platformEnv", env);
        }
        
        SharedPreferences sharedPref = activity.getSharedPreferences("client_preferences",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("XMP_ENV", env);

        // Anything other than exactly SANDBOX or PRODUCTION selects RESERVED0, and the stored
        // XMP_ENV is overwritten with "RESERVED0" in place of the raw value. RESERVED0 is the only
        // mode under which initialize applies the development host config.
        if (SANDBOX.equals(env)) {
            platformEnv = ServerMode.SANDBOX;
        } else if (PRODUCTION.equals(env)) {
            platformEnv = ServerMode.PRODUCTION;
        } else {
            platformEnv = ServerMode.RESERVED0;
            editor.putString("XMP_ENV", "RESERVED0");
        }
        // Both the XML value and the final mode are also stored in CNSlideDialog.serverMode, so
        // they are shared with other code.
        editor.commit();
        CNSlideDialog.serverMode = platformEnv;
        
        return platformEnv;
    }
}
