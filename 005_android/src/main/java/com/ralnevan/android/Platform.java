/*
 * Holds the SDK's process-wide state for the host app behind a lazily created singleton.
 * initialize() stores the activity and app id, derives the device id, carrier, app version and
 * market code, and picks a region-specific Regional delegate that the portal, profile, purchase
 * and lifecycle calls forward to. Lifecycle and listener calls go to native code through JNIProxy
 * as JSON requests whose "method" is a NativeFunctions ordinal, and the on* callbacks broadcast to
 * the listeners kept in mListeners. registerTick starts a timer that runs Ralnevan.tick() on the
 * handler's thread until pause, and resume restarts it.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * This class is a singleton that is used to allow the Ralnevan SDK access to the
 * host platform. Performing operations like accessing user information,
 * obtaining the canonical bundle identifier, updating resources and
 * retrieving revision info about the Ralnevan SDK.
 * 
 */
public class Platform {

	private static final String TAG = "Platform";

	/**
	 * Created on the first getInstance() call and then returned by every later call.
	 */
	private static Platform sInstance = null;
	/**
	 * Stays null when initialize() gets a region other than JP, CN or TW. The delegating methods
	 * below, except stop, restart and onBillingSupported, would then throw NullPointerException.
	 */
	private Regional mRegional;

	/**
	 * Resource ids stored by registerResources; each stays 0, the int default, until that call.
	 */
	private int mSplashLayoutId;
	private int mCloseButtonId;
	private int mCoinBlueId;
	private int mCoinWhiteId;
	private int mMarketId;

	/**
	 * Replaced by calcMarketCode during initialize().
	 */
	private Ralnevan.MarketCode mMarketCode = Ralnevan.MarketCode.RALNEVAN;
    /**
     * Set to false by initialize() and changed only through setReady().
     */
    private boolean mIsReady;
	private Activity mActivity;
	private String mUserId;
	private String mAppId;
	private String mDeviceId;
	private String mCarrier;
	private String mSdkVersion;
	private int mAppVersion;
    /**
     * Lets the first resume() skip the native ON_RESUME request, which later resumes send.
     */
    private boolean mHasCalledOnResume = false;

    public interface Regional {
      public void launchPortalApp(Service.OnDialogComplete dialogComplete) throws SDKException;
      public void openUserProfile(String fid, Service.OnDialogComplete dialogComplete) throws SDKException;
      public void purchaseItem( Ralnevan.MarketCode market_code, String itemId, String serviceId, String unitPrice, String receipt, Service.OnDialogComplete onDialogComplete);
      public void stop();
      public void restart();
      public void onBillingSupported(boolean supported);
    } 

	public static Platform getInstance() {
		if (sInstance == null) {
			sInstance = new Platform();
		}
		return sInstance;
	}

	void registerResources(int splashLayoutId, int closeButtonId,
			int coinBlueId, int coinWhiteId, int marketId) {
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
	 * Created by initialize(), which must run before any listener method. Keys are the listeners
	 * the on* broadcasts reach, and values are the native handles that removePlatformListener
	 * sends back. A second initialize() replaces the map and drops every registered listener.
	 */
	HashMap<Ralnevan.PlatformListener, String> mListeners;

	/**
	 * Steps run in order: the activity and app id are stored, the CN-only preferences are written,
	 * the device values are derived, the listener map is reset, the delegate is chosen, and
	 * readiness is cleared.
	 */
	public void initialize(final Activity activity, final String appId, final Ralnevan.Region region)
			throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
		mActivity = activity;
		mAppId = appId;
		if (region == Ralnevan.Region.CN) {
			// For CN, the app id is written under XMPP_APPID both to "client_preferences" and
			// through PreferencesUtils, so readers of either store find it. commit() writes
			// synchronously.
			final SharedPreferences prefs = activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("XMPP_APPID", appId);
			editor.commit();
			new PreferencesUtils(activity).setCommonString("XMPP_APPID", appId);
		}

		// Each value is computed once here, and the matching getters return the cached field.
		calcDeviceId(activity);
        calcCarrier(activity);
        calcAppVersion(activity);
        calcMarketCode(activity);

        mListeners = new HashMap<Ralnevan.PlatformListener, String>();
        switch (region) {
	      case JP:
	        mRegional = new JPPlatform(activity);
	        break;
	      case CN:
	    	mRegional = new CNPlatform(activity);
	        break;
	      case TW:
		    // TW uses the same CNPlatform implementation as CN.
		    mRegional = new CNPlatform(activity);
		    break;
	      default:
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

	/**
	 * Reads the package of the activity ActivityStorage holds as current, not of the activity
	 * given to initialize().
	 */
	public String getCanonicalizedBundleIdentifier() {
		return ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Tries the telephony device id first, then the Wi-Fi MAC address, and stores the fixed string
	 * "DEAD-BEEF" only when both are null.
	 */
	public void calcDeviceId(final Activity activity) {
		
		// try telephony id
		final TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		final String telephonyId = tMgr.getDeviceId();
		if (telephonyId != null) {
			mDeviceId = telephonyId;
			return;
		}

		// try wifi id
		final WifiManager wMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		final String wifiId = wMgr.getConnectionInfo().getMacAddress();
		if (wifiId != null) {
			mDeviceId = wifiId;
			return;
		}
		
		// otherwise, no id
		MLog.e(TAG, "device has no Telephony or Wifi id");
		mDeviceId = "DEAD-BEEF";
	}

	public String getCarrier() {
		return mCarrier;
	}

	/**
	 * A null or empty operator name, for example "" on a device with no network operator, is
	 * stored as "unknown".
	 */
	public void calcCarrier(final Activity activity) {
        final TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        final String carrier = telManager.getNetworkOperatorName();
        if (carrier != null && carrier.length() > 0) {
            mCarrier = carrier;
        } else {
            mCarrier = "unknown";
        }
    }

    /**
     * Asks native code once and caches the answer. If the call throws, the field stays null, null
     * is returned, and the next call tries again.
     */
    public String getSdkVersion() {
        if (mSdkVersion == null) {
            try {
                final JSONObject json = new JSONObject();
                json.put("method", JNIProxy.NativeFunctions.GET_SDK_VERSION.ordinal());
                mSdkVersion = JNIProxy.callNative(json.toString());
            } catch (final Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }
        return mSdkVersion;
    }
	
	public int getAppVersion() {
		return mAppVersion;
	}
	
	/**
	 * Reads versionCode from the package info. If the lookup fails, mAppVersion keeps its previous
	 * value, which is 0 on the first call.
	 */
	public void calcAppVersion(final Activity activity) {
		final String packageName = activity.getPackageName();
		MLog.d(TAG, "calcAppVersion:" + "Application's package name=" + packageName);
		
		try {
			final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			mAppVersion = packageInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			MLog.e(TAG, "AppVersion error:" + packageName, e);
		}
		
		MLog.d(TAG, "calcAppVersion:" + "Application version=" + mAppVersion);
	}
	  
	// native
	 public void addPlatformListener(final Ralnevan.PlatformListener listener) {
		if ( listener == null ) {
			throw new IllegalArgumentException( "listener is null." );
		}
		 
        final int index = CallbackRegistry.getInstance().push(listener);
        MLog.d(TAG, "listener index:" + index);
        try {
			final JSONObject json = new JSONObject();
			json.put("request_id", Integer.toString(index));
			json.put("method", JNIProxy.NativeFunctions.ADD_PLATFORM_LISTENER.ordinal());
			MLog.v(TAG, "calling native function:" + json.toString());
			final String listenerId = JNIProxy.callNative(json.toString());
			mListeners.put(listener, listenerId); 
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:" + e.getMessage());
		}
    }

    // native
    public void removePlatformListener(final Ralnevan.PlatformListener listener) {
    	// Pushes null to get a request index before the lookup, so an index is used up even when
    	// the listener is unknown. An unknown or null listener finds no handle in the map, and
    	// then nothing is sent to native code.
    	final int index = CallbackRegistry.getInstance().push(null);
        MLog.d(TAG, "listener index:" + index);
        try {
			final String listenerId = mListeners.remove(listener);
			if ( listenerId != null ) {
				final JSONObject json = new JSONObject();
				json.put("request_id", Integer.toString(index));
				json.put("method", JNIProxy.NativeFunctions.REMOVE_PLATFORM_LISTENER.ordinal());
				json.put("pointer", listenerId);
				MLog.v(TAG, "calling native function:" + json.toString());
				JNIProxy.callNative(json.toString());
			}
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:" + e.getMessage());
		}
    }

    // native
    public void onSplashComplete() {
        // Broadcast order follows HashMap iteration and is unspecified. A listener that adds or
        // removes listeners during the loop makes the iterator throw
        // ConcurrentModificationException. The same holds for the other broadcasts below.
        final Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while ( ite.hasNext() ) {
            ite.next().onSplashComplete();
        }
    }
    // native
    public void onSwitchAccount() {
        final Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while ( ite.hasNext() ) {
            ite.next().onSwitchAccount() ;
        }
    }
    
    public void onDashboardClose() {
        final Iterator<Ralnevan.PlatformListener> ite = mListeners.keySet().iterator();
        while ( ite.hasNext() ) {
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
	/**
	 * Reads the region from ServerConfig, not the region given to initialize(). Returns false when
	 * ServerConfig has no instance yet, because the SDKException is caught.
	 */
	public boolean isJP() {
		try {
			if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP) {
				return true;
			}
		} catch (final SDKException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isUS() {
		try {
			if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.US) {
				return true;
			}
		} catch (final SDKException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setUserId(final String user_id) {
		mUserId = user_id;
	}

	public String getUserId() {
		return mUserId;
	}

	/**
	 * Only checks that a non-empty user id is set, logging an error and returning early when it is
	 * not.
	 */
	public void startGame() {
		MLog.d(TAG, "startGame() start");
		if (getUserId() == null || getUserId().length() == 0) {
			MLog.e(TAG, "startGame() invalid user_id");
			return;
		}
		MLog.d(TAG, "startGame() done");
	}

	/**
	 * Forwards to the regional delegate. This and the other forwarding methods need initialize()
	 * to have set that delegate.
	 */
	public void launchPortalApp(final Service.OnDialogComplete dialogComplete) throws SDKException {
		mRegional.launchPortalApp(dialogComplete);
	}

	public void openUserProfile(final String fid, final Service.OnDialogComplete dialogComplete) throws SDKException {
		mRegional.openUserProfile(fid, dialogComplete);
	}

	public Ralnevan.MarketCode getMarketCode() {
		return mMarketCode;
	}

	public void calcMarketCode(final Activity activity) {
		// Always sets GOOGLE_ANDROID_MARKET whatever the activity is, overriding the RALNEVAN
		// default from the field.
		mMarketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
	}

	/**
	 * Sends the market code cached by calcMarketCode along with the caller's arguments.
	 */
	public void purchaseItem( final String itemId, final String serviceId, final String unitPrice, final String receipt, final Service.OnDialogComplete onDialogComplete ) {
	  mRegional.purchaseItem( getMarketCode(), itemId, serviceId, unitPrice, receipt, onDialogComplete);
	}


	public void pause() {
		try {
			// Set before the native call so the tick loop stops at its next run even if the
			// request fails.
			mOnPause = true;
			final JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.ON_PAUSE.ordinal());
			JNIProxy.callNative(json.toString());
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * The first call only marks that resume has run. Each later call sends ON_RESUME and, if
	 * registerTick was called, starts a new tick timer, since pause cancels the old one. If
	 * building the request throws, the flag and the notification scheduling are skipped.
	 */
	public void resume() {
		try {
			mOnPause = false;
            if (mHasCalledOnResume) {
                final JSONObject json = new JSONObject();
    			json.put("method", JNIProxy.NativeFunctions.ON_RESUME.ordinal());
                JNIProxy.callNative( json.toString() );
                if(mRequestedRegisterTick) {
                  kickBuiltInTick();
                }
            }
            mHasCalledOnResume = true;
            NotifacationQueue.getInstance().scheduleView();
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	public void stop() {
        try {
			final JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.ON_STOP.ordinal());
            JNIProxy.callNative( json.toString() );
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
        // Runs even when the native call fails.
        if ( mRegional != null ) {
            mRegional.stop();
        }
	}

	public void restart() {
        try {
			final JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.ON_RESTART.ordinal());
            JNIProxy.callNative( json.toString() );
		} catch (final Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
        if ( mRegional != null ) {
            mRegional.restart();
        }
	}

    /**
     * Replaced by every kickBuiltInTick() call.
     */
    Handler mTickHandler;
    /**
     * Read inside the posted tick runnable, so a pause takes effect on the handler's thread at its
     * next tick.
     */
    boolean mOnPause = false;
    boolean mRequestedRegisterTick = false;
    /**
     * Records the request so that resume() can restart ticking after a pause.
     */
    public void registerTick() {
        mRequestedRegisterTick = true;
        kickBuiltInTick(); 
	}

    private void kickBuiltInTick() {
      MLog.d(TAG, "kicking buit-in tick.");
      // A Handler created without a Looper binds to the calling thread's looper, so this must run
      // on a looper thread, normally the UI thread. Ralnevan.tick() then runs on that thread.
      mTickHandler = new Handler();
	  // A non-daemon timer, so its thread keeps running until the timer is cancelled.
	  final Timer timer = new Timer(false /* isDaemon */);
      // The timer thread only posts, and tick work runs on the handler's thread. The first run is
      // after 1 ms, then every 33 ms, which is about 1000 / 33 ≈ 30 runs per second. At a fixed
      // rate, runs that are delayed are caught up in quick succession.
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          mTickHandler.post(new java.lang.Runnable() {
            @Override
            public void run() {
              // The timer is cancelled from the handler's thread at the first run after a pause.
              // Runnables that were already posted still run and check the flag again.
              if ( mOnPause ) {
                MLog.d(TAG, "cancel tick because onPause is true");
                timer.cancel();
                timer.purge();
              } else {
                Ralnevan.tick();
              }
            }
          });
        }
      }, 1, 33); // 30fps
    }
    
    public void onBillingSupported(boolean supported) {
    	// A billing callback that arrives before initialize() is ignored.
    	if ( mRegional != null ) {
    		mRegional.onBillingSupported(supported);
    	}
    }
    
    /**
     * Returns true when the caller should consume the event and false otherwise. Only a long-press
     * menu key on one device model is consumed.
     */
    public static boolean dispatchKeyEventDeviceDependPatch(final KeyEvent event){
    	final String modelName = Build.MODEL;

    	// SC-03D: suppress long-press menu key events
    	if(modelName.equals("SC-03D") && event.getKeyCode() == KeyEvent.KEYCODE_MENU){
    		if ( (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0 ) {
    			MLog.d(TAG, modelName + ":" + "Suppressing LONG PRESS MENU key event.");
    			return true;
    		}
    	}

    	return false;
    }

    /**
     * Opens an asset, parses it as XML, and maps each <string name="..."> element's name to its
     * text. Returns null when the context or its assets are missing, the file cannot be opened, or
     * parsing fails.
     */
    public static Map<String, String> loadKeyValueXml(Context context, String xmlFileName) {
      final XmlPullParser parser = Xml.newPullParser();
      if ( context == null || context.getResources() == null || context.getResources().getAssets() == null) {
        MLog.v(TAG, "Application assets is null");
        return null;
      }
      final AssetManager assetManager = context.getResources().getAssets();
      
      // Open file as a stream
      InputStream is = null;
      try {
        is = assetManager.open(xmlFileName);
      } catch (IOException e) {
        MLog.v(TAG, "File not found:" + xmlFileName, e);
        return null;
      }
      InputStreamReader isr = new InputStreamReader(is);
      
      // Set it as a parsing target
      try {
        parser.setInput(isr);
      } catch (XmlPullParserException e) {
        MLog.v(TAG, "File parse error:" + xmlFileName, e);
        return null;
      }
      
      // Parse it
      String currentKey = "";
      String currentValue = "";
      int depth = 0;
      final Map<String, String> keyValue = new HashMap<String, String>();
      try {
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
          switch(eventType) {
          case XmlPullParser.START_TAG:
            final String tagName = parser.getName();
            // A string tag with no name attribute leaves depth unchanged, and its null key then
            // blocks storing its text.
            if (tagName.equals("string")) {
              currentKey = parser.getAttributeValue(null,  "name");
              if (currentKey != null) {
                depth = parser.getDepth() ;
              }
            }
            break;
          case XmlPullParser.END_TAG:
            break;
          case XmlPullParser.TEXT:
            // Only text at the depth of the last named string tag is taken. For example, with
            // <resources><string name="a">x</string></resources>, the string tag and its text "x"
            // are both at depth 2, giving a→x, while whitespace text under resources is at depth 1
            // and is skipped.
            if (parser.getDepth() != depth)
              break;
            currentValue = parser.getText();
            // Keys that are empty or only whitespace are skipped, and a later duplicate name
            // overwrites the earlier value.
            if (currentKey != null && currentKey.trim().length() != 0) {
              MLog.v(TAG, "new key-value:" + currentKey + ":" + currentValue);
              keyValue.put(currentKey, currentValue);
            }
            break;
          default:
            break;
          }
        }
      } catch (Exception e) {
        MLog.e(TAG, "File parse error:" + xmlFileName, e);
        return null;
      }
      
      return keyValue;
    }

}
