/*
 * Holds process-wide SDK state in a lazily created singleton and routes app lifecycle events both
 * to native code and to a region-specific Regional handler. initialize() has to run first: it
 * records the app id, derives the device id, carrier, app version and market code, creates the
 * listener map and picks JPPlatform or CNPlatform by region. Every native call goes through
 * JNIProxy.callNative as a JSON string whose "method" is the ordinal of a NativeFunctions
 * constant. Listener registration pairs a CallbackRegistry index with an id returned by native
 * code. pause and resume also stop and restart an optional tick of about 30 per second, driven by
 * a Timer that posts to a Handler.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.CNPlatform;
import com.ralnevan.android.jp.JPPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.AnnouncementQueue;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Platform {
    private final static String TAG = "Platform";

    private String mAppId;
    private String mDeviceId;
    private String mCarrier;
    private String mSdkVersion;
    private int mAppVersion;
    /**
     * Default until calcMarketCode runs; initialize always replaces it with GOOGLE_ANDROID_MARKET.
     */
    private Ralnevan.MarketCode mMarketCode = Ralnevan.MarketCode.RALNEVAN;
    private int mSplashLayoutId;
    private int mCloseButtonId;
    private int mCoinBlueId;
    private int mCoinWhiteId;
    private int mMarketId;
    /**
     * initialize resets this to false; afterwards only setReady changes it.
     */
    private boolean mIsReady;
    /**
     * Lets resume skip the native ON_RESUME call and the tick restart on the very first resume.
     */
    private boolean mHasCalledOnResume = false;
  
    private static Platform sInstance = null;

    /**
     * Get Shared Instance.
     */
    public static Platform getInstance() {
        // Created on the first call and reused afterwards; no locking is done here.
        if (sInstance == null) {
            sInstance = new Platform();
        }
        return sInstance;
    }

    /**
     * !!!DO NOT USE THIS METHOD DIRECTLY (FOR SDK INTERNAL) !!!
     *
     * register resource Id that is provided by each application project.
     * this mehtod progate resource Id from caller project to SDK library project.
     *
     * @param splashLayoutId splash layout xml id
     * @param closeButtonId  splash close button drawable id
     * @param coinBlueId  blue coin icon drawable id
     * @param coinWhiteId white coin icon drawable id
     * @param marketId Market Code (Google Market or Amazon Market)
     */
    void registerResources(int splashLayoutId, int closeButtonId,
            int coinBlueId, int coinWhiteId, int marketId) {
        // Only stores the ids; the getters below return four of them, and mMarketId has no getter
        // in this class.
        mSplashLayoutId = splashLayoutId;
        mCloseButtonId = closeButtonId;
        mCoinBlueId = coinBlueId;
        mCoinWhiteId = coinWhiteId;
        mMarketId = marketId;
    }

    public int getSplashLayoutId() {
        return mSplashLayoutId;
    }

    public int getCloseButtonId() {
        return mCloseButtonId;
    }

    public int getCoinBlueId() {
        return mCoinBlueId;
    }

    public int getCoinWhiteId() {
        return mCoinWhiteId;
    }

    /**
     * Region-specific behaviour: initialize picks the implementation, and stop, restart,
     * purchaseItem, launchPortalApp, openUserProfile and onBillingSupported forward to it.
     */
    public interface Regional {
        void stop();
        void restart();
        void onBillingSupported(boolean supported);
        void purchaseItem(Ralnevan.MarketCode marketCode, String name, String productCode, String productName,
                String price, Service.OnDialogComplete listener);
        void launchPortalApp(Service.OnDialogComplete listener) throws SDKException;
        void openUserProfile(String userId, Service.OnDialogComplete listener) throws SDKException;
    }
  
    private String mUserId;
    private Activity mActivity;
    private Regional mRegional;
  
    /**
     * called when ralnevan SDK initalization.
     */
    public void initialize(Activity activity, String appId, Ralnevan.Region region)
            throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
        mActivity = activity;
        mAppId = appId;

        // For CN and TW only, the app id is also stored through PreferencesUtils under the
        // XMPP_APPID key.
        if(region == Ralnevan.Region.CN ||region == Ralnevan.Region.TW){
        	PreferencesUtils pu = new PreferencesUtils(activity.getApplicationContext());
        	pu.setCommonString("XMPP_APPID", appId);
        }

        // Each calc method overwrites its field, so calling initialize again refreshes the device
        // id, carrier, app version and market code.
        calcDeviceId(activity);
        calcCarrier(activity);
        // Do not calc SDK version id.
        calcAppVersion(activity);
        calcMarketCode(activity);

        // Create listeners that will receive messages from C++/JNI/JSON/...
        mListeners = new HashMap<Ralnevan.PlatformListener, String>();

        // There is no default branch: for a region other than JP, CN or TW, mRegional keeps
        // whatever value it had before, which is null on the first initialize.
        switch (region) {
        case JP:
            mRegional = new JPPlatform(activity);
            break;
        case CN:
            mRegional = new CNPlatform(activity);
            break;
        case TW:
        	mRegional = new CNPlatform(activity);
        	break;
        }
        
        mIsReady = false;
    }

    public void setReady(boolean ready) {
        mIsReady = ready;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public String getAppId() {
        return mAppId;
    }
  
    public String getCanonicalizedBundleIdentifier() {
    	// Takes the package name from whichever activity ActivityStorage reports as current, not
    	// from the activity passed to initialize.
    	return ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
    }

    public String getDeviceId() {
        return mDeviceId;
    }
  
    public void calcDeviceId(Activity activity) {
        // get Device Id (IMEI) in order: IMEI -> MAC address
        // FYI: MAC Address should be XX:XX:XX:XX:XX:XX format.
        TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Sources are tried in order: telephony device id, then Wi-Fi MAC address, then a fixed
        // string. The first non-null value wins and later sources are not queried.
        String telephonyId = tMgr.getDeviceId();
        if (telephonyId != null) {
            mDeviceId = telephonyId;
            return;
        }
     
        WifiManager wMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        String wifiId = wMgr.getConnectionInfo().getMacAddress();
        if (wifiId != null) {
            mDeviceId = wifiId;
            return;
        }
     
        // neither id is available, so assign a magic ID.
        MLog.e(TAG, "device has no Telephony or Wifi id");
        // Every device lacking both ids gets this same value.
        mDeviceId = "DEAD-BEEF";
        return;
    }
  
    public String getCarrier() {
        return mCarrier;
    }
  
    public void calcCarrier(Activity activity) {
        TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tMgr.getNetworkOperatorName();
        // An empty operator name is treated like null and becomes "unknown".
        if (carrier != null && carrier.length() > 0) {
            mCarrier = carrier;
        } else {
            mCarrier = "unknown";
        }
    }
  
    public String getSdkVersion() {
        // Cached after the first successful native call. If the call throws, the field stays null,
        // null is returned, and the next call retries.
        if (mSdkVersion == null) {
            try {
                JSONObject json = new JSONObject();
                // The ordinal is what gets sent, so reordering the NativeFunctions constants
                // changes the number passed to native code.
                json.put("method", JNIProxy.NativeFunctions.GET_SDK_VERSION.ordinal());
                mSdkVersion = JNIProxy.callNative(json.toString());
            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }
        return mSdkVersion;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    public void calcAppVersion(Activity activity) {
        String packageName = activity.getPackageName();
        MLog.d(TAG, "calcAppVersion:Application's package name="+packageName);
        try {
            PackageInfo packageInfo;
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // On NameNotFoundException the field keeps its previous value, which is 0 on a fresh
            // instance.
            mAppVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e(TAG, "AppVersion error:" + packageName, e);
        }
        MLog.d(TAG, "calcAppVersion:Application version="+mAppVersion);
    }

    /**
     * Keys are the registered listeners; each value is the id that native code returned when that
     * listener was added.
     */
    HashMap<Ralnevan.PlatformListener, String> mListeners;
  
    public void addPlatformListener(Ralnevan.PlatformListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
      
        // assotiate pointer and java listener
        int index = CallbackRegistry.getInstance().push(listener);
        MLog.d(TAG, "listener index:" + index);
      
        try {
            // pass pointer to native code
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(index));
            json.put("method", JNIProxy.NativeFunctions.ADD_PLATFORM_LISTENER.ordinal());
            MLog.v(TAG, "calling native function:" + json.toString());
            String id = JNIProxy.callNative(json.toString());
            // If callNative throws, the listener has already been pushed to CallbackRegistry but
            // is not added to mListeners, so the broadcasts below skip it.
            mListeners.put(listener, id);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:" + e.getMessage());
        }
    }
  
    public void removePlatformListener(Ralnevan.PlatformListener listener) {
        // associate empty pointer and java listener
        int index = CallbackRegistry.getInstance().push(null);
        MLog.d(TAG, "listener index:" + index);
      
        try {
            String id = mListeners.remove(listener);
            // An unregistered listener yields null here, and no native call is made.
            if (id != null) {
                // pass pointer to native code
                JSONObject json = new JSONObject();
                json.put("request_id", Integer.toString(index));
                json.put("method", JNIProxy.NativeFunctions.REMOVE_PLATFORM_LISTENER.ordinal());
                json.put("pointer", id);
                MLog.v(TAG, "calling native function:" + json.toString());
                JNIProxy.callNative(json.toString());
            }
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:" + e.getMessage());
        }
    }    

    public void onSplashComplete() {
        // broadcast to each listener
        Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while (ite.hasNext()) {
            ite.next().onSplashComplete();
        }
    }
  
    public void onSwitchAccount() {
        // broadcast to each listener
        Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while (ite.hasNext()) {
            ite.next().onSwitchAccount();
        }
    }
  
    public void onDashboardClose() {
        // broadcast to each listener
        Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while (ite.hasNext()) {
            ite.next().onDashboardClose();
        }
    }
  
    public void onUserFreeze() {
        // broadcast to each listener
        Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while (ite.hasNext()) {
            ite.next().onUserFreeze();
        }
    }

    public boolean isJP() {
        try {
            // An SDKException from ServerConfig is printed and treated as not JP; isUS below does
            // the same for US.
            if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP) {
                return true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isUS() {
        try {
            if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.US) {
                return true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
    
    public void startGame(){
    	MLog.d(TAG, "startGame() start");
        // Only validates and logs: a null or empty user id is reported, and nothing else happens
        // either way.
        if(getUserId() != null && getUserId().length() != 0){
        	MLog.d(TAG, "startGame() done");
        }else{
        	MLog.e(TAG, "startGame() invalid user_id");
        }
    }

    public void launchPortalApp(Service.OnDialogComplete listener) throws SDKException {
        // Forwards to the handler chosen in initialize, so initialize must have run first with a
        // JP, CN or TW region.
        mRegional.launchPortalApp(listener);
    }

    public void openUserProfile(String userId, Service.OnDialogComplete listener) throws SDKException {
        mRegional.openUserProfile(userId, listener);
    }

    public Ralnevan.MarketCode getMarketCode() {
        return mMarketCode;
    }

    public void calcMarketCode(Activity activity) {
        // The activity argument is unused; the market code is always set to GOOGLE_ANDROID_MARKET,
        // replacing the RALNEVAN default.
        mMarketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
    }

    public void purchaseItem(String orderId, String productId, String type, String unitPrice,
                     Service.OnDialogComplete onComplete) {
        // The parameter names differ from Regional's: orderId, productId, type and unitPrice fill
        // its name, productCode, productName and price slots in that order, after the market code.
        mRegional.purchaseItem(getMarketCode(), orderId, productId, type, unitPrice, onComplete);
    }

    boolean mOnPause = false;

    public void pause() {
            try {
                // Set before the native call, so the next posted tick cancels its Timer even if
                // the native call fails.
                mOnPause = true;
                JSONObject json = new JSONObject();
                json.put("method", JNIProxy.NativeFunctions.ON_PAUSE.ordinal());
                JNIProxy.callNative(json.toString());

            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
    }

    public void resume() {

        try {
            mOnPause = false;

            // native onResume is skipped on the first resume
            if (mHasCalledOnResume) {
                JSONObject json = new JSONObject();
                json.put("method", JNIProxy.NativeFunctions.ON_RESUME.ordinal());
                JNIProxy.callNative(json.toString());

                // kick build-in-tick.
                if (mRequestedRegisterTick) {
                    kickBuiltInTick();
                }
            }
            mHasCalledOnResume = true;

            // Runs on every resume, including the first.
            NotifacationQueue.getInstance().scheduleView();

            
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }
  
    public void stop() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.ON_STOP.ordinal());
            JNIProxy.callNative(json.toString());
            
            // Cleared only after the native ON_STOP call returns; if that call throws, the
            // announcements are kept.
            AnnouncementQueue.clear();
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }

        // Runs even if the native call failed, because it sits outside the try; restart below does
        // the same.
        mRegional.stop();
    }

    public void restart() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.ON_RESTART.ordinal());
            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }

        mRegional.restart();
    }

    /**
     * Stays true once registerTick is called; nothing in this class resets it.
     */
    boolean mRequestedRegisterTick = false;
    Handler mTickHandler;

    /**
     * Call this method if you want to call ralnevan#tick() automatically at SDK's descretion.
     * By this method, SDK call ralnevan#tick() automatically.
     */
    public void registerTick() {
        // Recorded so that resume can start a new Timer after pause has stopped the old one.
        mRequestedRegisterTick = true;
        kickBuiltInTick();
    }

    private void kickBuiltInTick() {
        MLog.d(TAG, "kicking buit-in tick.");
        // simply chase 30 fps and call Ralnevan#tick().
        // NOTE: need know how performance gets affected by call Ralnevan#tick() in UI thread.
        // And need know how the main message loop would be starved.
        mTickHandler = new Handler();
        // A non-daemon Timer is created on each kick and ends only when a posted run sees
        // mOnPause.
        final Timer timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                mTickHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The cancel happens on the first tick after pause, so each Timer stops
                        // itself once per pause.
                        if(mOnPause) {
                            MLog.d(TAG, "cancel tick because onPause is true");
                            timer.cancel();
                            timer.purge();
                            return;
                        }
                        Ralnevan.tick();
                    }
                });
            }}, 1, 33); // 30FPS
    }
    public void onBillingSupported(boolean supported) {
        // Tolerates a region with no Regional, unlike the other forwarding methods.
        if(mRegional != null){
        	mRegional.onBillingSupported(supported);
        }
    }

    /**
     * Returns true to tell the caller to swallow the event. This happens only for a long-pressed
     * MENU key on the one device model checked against Build.MODEL.
     */
    public static boolean dispatchKeyEventDeviceDependPatch(KeyEvent event){

        String modelName = Build.MODEL;
        if (modelName.equals("SC-03D") &&
            event.getKeyCode() == KeyEvent.KEYCODE_MENU &&
            (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                // Suppress LONG PRESS MENU key event.
                MLog.d(TAG, modelName + ":Suppressing LONG PRESS MENU key event.");
                return true;
        }
        return false;
    }

    /**
     * Reads a resources-style asset, e.g. <resources><string name="a">x</string></resources>, into
     * a map such as {a=x}. Returns null when the context, resources or assets are missing, when
     * the asset cannot be opened, or when parsing fails.
     */
    public static Map<String, String> loadKeyValueXml(Context context, String xmlFileName) {
        XmlPullParser xpp = Xml.newPullParser();
        if (context == null || context.getResources() == null || context.getResources().getAssets() == null) {
            MLog.v(TAG, "Application assets is null");
            return null;
        }
        AssetManager assetManager = context.getResources().getAssets();

        // Open the asset file.
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(xmlFileName);
        } catch (IOException e) {
            MLog.v(TAG, "File not found:" + xmlFileName, e);
            return null;
        }
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        try {
            xpp.setInput(inputStreamReader);
        } catch (XmlPullParserException e) {
            MLog.v(TAG, "File parse error:" + xmlFileName, e);
            return null;
        }

        String nameAttribute = "";
        String text = "";
        int depth = 0;
        Map<String, String> keyValue = new HashMap<String, String>();

        try {
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                switch(eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xpp.getName();
                    if (tagName.equals("string")) {
                        nameAttribute = xpp.getAttributeValue(null, "name");
                        if (nameAttribute != null) {
                            // Remembers the depth of the named string element. A TEXT event
                            // reports the same depth as its enclosing element, so only text
                            // directly inside that element is taken.
                            depth = xpp.getDepth();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace between elements sits at the parent's depth and is skipped. For
                    // example, with string at depth 2, text directly inside resources at depth 1
                    // is ignored.
                    if (xpp.getDepth() != depth) {
                        break;
                    }
                    text = xpp.getText();
                    // Blank names are skipped, and a repeated name keeps its last text because put
                    // overwrites.
                    if (nameAttribute != null && nameAttribute.trim().length() != 0) {
                        MLog.v(TAG, "new key-value:" + nameAttribute + ":" + text);
                        keyValue.put(nameAttribute, text);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // A failure mid-parse discards the entries already read and returns null.
            MLog.e(TAG, "File parse error:" + xmlFileName, e);
            return null;
        }

        return keyValue;
    }

}
