/*
 * Builds the signed query string for a check-and-auth call, all within the constructor. Device and
 * app values are copied from GlobalVAR and Utility into fields. buildStrParameters writes them
 * into a sorted TreeMap, getQueryStrings joins them, and Utility.buildBase64 then Utility.buildMD5
 * turn the result into str and sig. Those two values, the launch flags and the package and
 * SDK-type values go through OAuth.completeRequest with the stored credentials, and the result is
 * kept in requestStr for the getters. In the TW region the constructor also sends the install
 * referrer, either right away or from a listener that fires later.
 */
package com.sydelix.account.model;

import android.app.Activity;
import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.sydelix.aliyun.YunUtility;
import com.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;

public class SdkChkAndAuthRequest {
	
	private static final String TAG = "SdkChkAndAuthRequest";
	
	/**
	 * Selects which of the four on_* flags buildOAuthParams sets to "1". DEFAULT sets none of
	 * them, and the constructor only ever passes ON_LAUNCH.
	 */
	private enum State {
		DEFAULT,
		ON_LOGIN,
		ON_LAUNCH,
		ON_RESUME,
		ON_INIT
	};

	
	static final String SDK_TYPE = "native-android";
	private String imsi;
	private String imei;
	private String mac;
	private int    deviceId;
	private String deviceName;
	private String carrier;
	private String token;
	private String platformOs;
	private String platformOsVersion;
	private String affcode;
	private String appVersion;
	private String gameId;
	private String netstate;
	
	private String androidId = null;
	private String serialno = null;
	private String channel_id = null;
	
	/**
	 * Is 1 when GlobalVAR.isShortCut is true and 0 otherwise, and is sent as shortcut_flag.
	 */
	private int shortCutFlag;

	
	/**
	 * First holds the joined parameter string, then is replaced by the buildBase64 output, so
	 * getStr returns the encoded form. The referrer listeners also read str and sig, which are
	 * both set before those listeners are registered.
	 */
	private String str;
	private String sig;
	private String requestStr; 
	private Credentials mCredentials;
	
	public SdkChkAndAuthRequest(Context ctx, String aliUrl, final boolean isLogin) {
		super();
		TreeMap<String, String> mTreemap = new TreeMap<String, String>();
		try {
			// If this throws, mCredentials stays null and the exception is only printed, so the
			// OAuth object later receives null credentials.
			mCredentials = LoginController.getInstance().getCredentials();
		} catch (SDKException e1) {
			e1.printStackTrace();
		}
		// These start as empty strings so that an encoding failure leaves "" instead of null.
		// UTF-8 is a charset every Java platform must support.
		String sdkType = "";
		String sdkPackageName = "";
		try {
			sdkType            = URLEncoder.encode(SDK_TYPE, "UTF-8");
			sdkPackageName     = URLEncoder.encode(ctx.getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException uee){
		}
		
		token               = Utility.getToken();
		netstate            = Utility.getNetworkState(ctx);
		imsi                = GlobalVAR.imsi;
		imei                = GlobalVAR.imei;
		mac                 = GlobalVAR.mac;
		deviceId            = GlobalVAR.deviceId;
		deviceName          = GlobalVAR.deviceName;
		carrier             = GlobalVAR.carrier;
		platformOs          = GlobalVAR.platformOs;
		platformOsVersion   = GlobalVAR.platformOsVersion;
		affcode             = GlobalVAR.affcode;
		appVersion          = GlobalVAR.appVersion;
		gameId              = GlobalVAR.gameId;
		
		androidId = GlobalVAR.androidId;
		serialno = GlobalVAR.serialno;
		channel_id = GlobalVAR.channelid;
		
		if (GlobalVAR.isShortCut) {
			shortCutFlag = 1;//shortcut存在
		} else {
			shortCutFlag = 0;//shortcut不存。
		}

		
	    // build the parameters to be signed
	    buildStrParameters(mTreemap);
	    // encode them as base64 and sign with MD5
	    str = getQueryStrings(mTreemap);
	    // The order matters: sig is computed over the encoded str, which is the same value later
	    // sent as "str".
	    str = Utility.buildBase64(str);  
	    sig = Utility.buildMD5(str);
	    
	    // A TreeMap keeps the keys sorted, so parameter order does not depend on insertion order.
	    TreeMap<String, String> xauthParams = new TreeMap<String, String>();
	    xauthParams.put("str", str);
	    xauthParams.put("sig", sig);
	    xauthParams.put("native", "4");
	    
	    final String httpMethod = "GET";
	    OAuth oauthInfo = new OAuth();                               
	    // The state is fixed whatever isLogin is, so on_launch is always "1" and the other three
	    // flags are always "".
	    State state = State.ON_LAUNCH;
	    
	    buildOAuthParams(state, xauthParams);
	    
	    xauthParams.put("SP_SDK_BUNDLE_IDENTIFIER", sdkPackageName);
	    xauthParams.put("SP_SDK_TYPE", sdkType);

	    PreferencesUtils pUtils = new PreferencesUtils(ctx);
	    // The region comes from the "XMPP_REGION" preference, so the referrer branch runs only
	    // when that stored value resolves to TW.
	    Ralnevan.Region _region = Ralnevan.Region.fromString(pUtils.getCommonString("XMPP_REGION"));
	    // TW region: send the install referrer now, or report it once it arrives
	    if ((Ralnevan.Region.TW == _region)) {
			final String install_referrer = TrackingReceiver
					.getInstallReferrer(Ralnevan.getCurrentActivity());
			// For a login with a known referrer, the referrer is added to the request and the
			// preference flag is set to "1". With no referrer, a before-login listener is
			// registered instead. For a non-login request, an after-login listener is always
			// registered, even though the referrer was already read above.
			if (isLogin) {
				if (install_referrer != null) {
					xauthParams.put("SP_SDK_INSTALL_REFERRER", install_referrer);
					pUtils.setCommonString("ralnevan_install_referrer_flag", "1");
				} else {
					TrackingReceiver
							.setInstallReferrerBeforeLoginCompleteListenner(new TrackingReceiver.InstallReferrerBeforeLoginCompleteListenner() {
								@Override
								public void onInstall(final String referrerString) {
									// The report runs on a new thread. GlobalVAR.userid is read
									// when the callback runs, not when the request was built.
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											try {
												NotificationCountRecord.requestInstallReferrer_tc(ServerConfig.getInstance().getSslWebUrl(),
														referrerString,GlobalVAR.userid, str,sig);
											} catch (SDKException e) {
												e.printStackTrace();
											}
										}
									}).start();
								}
							});
				}
			} else {
				TrackingReceiver
				.setInstallReferrerAfterLoginCompleteListenner(new TrackingReceiver.InstallReferrerAfterLoginCompleteListenner() {

					@Override
					public void onInstall(final String referrerString) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									NotificationCountRecord.requestInstallReferrer_tc(ServerConfig.getInstance().getSslWebUrl(),referrerString,GlobalVAR.userid, str,sig);
								} catch (SDKException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
			}
		}
	    
	    
	    oauthInfo.setCredentials(mCredentials);
	    // This must come after every xauthParams.put, including the referrer and SP_SDK_* entries,
	    // so that all of them are in the completed request.
	    oauthInfo.completeRequest(
	    		httpMethod, 
	    		aliUrl, 
	    		xauthParams);
	    this.requestStr = oauthInfo.getQueryStrings();
	    // The affcode must be non-null here. For the three listed prefixes, ctx must be an
	    // Activity because of the cast, and the appended values are concatenated as returned,
	    // without URLEncoder.
	    if(affcode.startsWith("234")||affcode.startsWith("252")||affcode.startsWith("273")){
	    	YunUtility yunUtility = new YunUtility((Activity)ctx);
	        requestStr=requestStr+"&ali_oauth_token="+yunUtility.getToken()
	        +"&oauth_token_secret="+yunUtility.getSecret()
	        +"&kp="+yunUtility.getKp()
	        +"&nickname="+yunUtility.getNickName()
	        +"&appkey="+yunUtility.getAppKey()
	        +"&aliyunid="+yunUtility.getAliyunId();
	        MLog.d("jzf", "requestStr length=="+requestStr.length());
	       }

	    // This logs the length of the encoded str, not of requestStr.
	    MLog.d(TAG, "_api_sdk_chk_and_auth request length:" + str.length());
	    
	}
	
	/**
	 * Each string field passes through Utility.toParamStr, and the two ints are turned into text
	 * by concatenation. Because the map is a TreeMap, the joined string begins
	 * "aff_code=…&android_id=…&app_ver=…" and ends "…&shortcut_flag=…&token=…", whatever order the
	 * puts run in.
	 */
	public void buildStrParameters(TreeMap<String, String> aParams) {
		aParams.put("imsi", Utility.toParamStr(imsi));
	    aParams.put("imei", Utility.toParamStr(imei));
	    aParams.put("mac", Utility.toParamStr(mac));
	    aParams.put("token", Utility.toParamStr(token));
	    aParams.put("aff_code", Utility.toParamStr(affcode));
	    aParams.put("app_ver", Utility.toParamStr(appVersion));
	    aParams.put("game_id", Utility.toParamStr(gameId));
	    aParams.put("device_id", deviceId+"");
	    aParams.put("devicename", Utility.toParamStr(deviceName));
	    aParams.put("carrier", Utility.toParamStr(carrier));
	    aParams.put("netstate", Utility.toParamStr(netstate));
	    aParams.put("os" , Utility.toParamStr(platformOs));
	    aParams.put("osver", Utility.toParamStr(platformOsVersion));
	    
	    aParams.put("android_id", Utility.toParamStr(androidId));
	    aParams.put("serialno", Utility.toParamStr(serialno));
	    aParams.put("channel_id", Utility.toParamStr(channel_id));
	    
	    aParams.put("shortcut_flag", shortCutFlag+"");
	    MLog.d(TAG, "wdp--" + aParams.keySet());
	}

	public String getStr() {
		return str;
	}
	
	public String getSig() {
		return sig;
	}
	
	public String getRequestStr() {
		return requestStr;
	}
	
	/*
	 * Joins the parameters as key=value pairs separated by '&'.
	 */
	public String getQueryStrings(TreeMap<String, String> aParams) {
		// No URL encoding is done here, an empty map gives "", and a null value is written as the
		// text "null". For example, {a=1, b=2} gives "a=1&b=2", with the order following the
		// TreeMap's key order.
		String result = "";
		int i = 0;
	
		for (String key : aParams.keySet()) {
			if (0 != i) {
				result = result + '&';
			}
			
			result += key + '=' + aParams.get(key);
			++i; 
		}
		
		return result;
	}

	/**
	 * All four keys are always put, with "" for the flags that are not selected. The same map it
	 * was given is returned, after being changed in place.
	 */
	private TreeMap<String, String> buildOAuthParams(
			SdkChkAndAuthRequest.State aState,
			TreeMap<String, String> aXauthParams) {
		aXauthParams.put("on_login", (aState == State.ON_LOGIN) ? "1" : "");
		aXauthParams.put("on_launch", (aState == State.ON_LAUNCH) ? "1" : "");
		aXauthParams.put("on_resume", (aState == State.ON_RESUME) ? "1" : "");
		aXauthParams.put("on_game_init", (aState == State.ON_INIT) ? "1" : "");
		return aXauthParams;
	}
}
