/*
 * Assembles the query for a combined SDK check and authentication call. The constructor copies
 * values from GlobalVAR, puts them in a TreeMap through buildStrParameters, joins them with
 * getQueryStrings, and derives str with Utility.buildBase64 and sig with Utility.buildMD5. A
 * second map holds str, sig, native=4, the launch flags from buildOAuthParams and the URL-encoded
 * bundle id and SDK type. That map goes to OAuth.completeRequest for GET on url, and the result of
 * oauth.getQueryStrings becomes requestStr. The getters only return what the constructor stored.
 */
package com.sydelix.account.model;

import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * 发送到服务器进行SDK检查和认证的请求。
 * 
 */
public class SdkChkAndAuthRequest {

	private static final String TAG = "SdkChkAndAuthRequest";
    
	/**
	 * Selects which of the four flags buildOAuthParams sets to "1"; DEFAULT leaves all four empty.
	 */
	private enum State{
		DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
	}
	
	private String token;
	private String imsi;
    private String imei;
    private String mac;
    private int deviceId;
    private String deviceName;
    private String carrier;
    private String platformOs;
    private String platformOsVersion;
    private String netstate;
    private String affcode;
    private String appVersion;
    private String gameId;
    
    private String sig;
    private String str;
    private String requestStr;

    private String androidId = null;
    private String serialno = null;
    private String channel_id = null;
    
    private Credentials mCredentials;
    
    static final String SDK_TYPE = "native-android";

    public SdkChkAndAuthRequest(Context context, String url) {

        TreeMap<String, String> Sparams = new TreeMap<String, String>();

        String bundleIdentifier = "";
        String EncodedSdkType = "";

        
        //Obtain certificate credential
        try {
			// If getCredentials throws, the trace is printed and mCredentials stays null, and
			// construction goes on with that null passed to oauth.setCredentials.
			mCredentials = LoginController.getInstance().getCredentials();
		} catch (SDKException e1) {
			e1.printStackTrace();
		}

        try {
            // On an encoding exception both values stay empty strings and are still put into the
            // map.
            EncodedSdkType = URLEncoder.encode(SDK_TYPE, "UTF-8");
            bundleIdentifier = URLEncoder.encode(context.getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        token = Utility.getToken();
        netstate    = Utility.getNetworkState(context);

        imsi        = GlobalVAR.imsi;
        imei        = GlobalVAR.imei;
        mac         = GlobalVAR.mac;
        deviceId    = GlobalVAR.deviceId;
        deviceName  = GlobalVAR.deviceName;
        carrier     = GlobalVAR.carrier;
        platformOs  = GlobalVAR.platformOs;
        platformOsVersion = GlobalVAR.platformOsVersion;
        affcode     = GlobalVAR.affcode;
        appVersion  = GlobalVAR.appVersion;
        gameId      = GlobalVAR.gameId;

        androidId   = GlobalVAR.androidId;
        serialno    = GlobalVAR.serialno;
        channel_id  = GlobalVAR.channelid;

        // A TreeMap orders its keys alphabetically, so the joined string lists aff_code,
        // android_id, app_ver, carrier and so on whatever the put order; that order is what str
        // and sig are built from.
        buildStrParameters(Sparams);

        str = getQueryStrings(Sparams);
        str = Utility.buildBase64(str);
        sig = Utility.buildMD5(str);
        
        // A fresh map is used, so the device fields are not added as separate parameters, only
        // inside str.
        Sparams = new TreeMap<String, String>();
        Sparams.put("str", str);
        Sparams.put("sig", sig);
        Sparams.put("native", "4");
        
        String method = "GET";
        OAuth oauth = new OAuth();
        
        // ON_LAUNCH sets on_launch to "1" and on_login, on_resume and on_game_init to "".
        buildOAuthParams(State.ON_LAUNCH, Sparams);
        Sparams.put("SP_SDK_BUNDLE_IDENTIFIER", bundleIdentifier);
        Sparams.put("SP_SDK_TYPE", EncodedSdkType);
        oauth.setCredentials(mCredentials);
        oauth.completeRequest(method, url, Sparams);
        requestStr = oauth.getQueryStrings();
        
        // The two lines log the first and second half of str; for a length of 9, substring(0, 4)
        // and substring(4) together give the whole string.
        MLog.d(TAG, "_api_sdk_chk_and_auth request(1):" + str.substring(0, str.length()/2));
        MLog.d(TAG, "_api_sdk_chk_and_auth request(2):" +str.substring(str.length()/2));
    }
    
    /**
     * Puts sixteen keys into params, each value through Utility.toParamStr except device_id, which
     * is the int as decimal text; a key that is already present is replaced.
     */
    public void buildStrParameters(TreeMap<String, String> params) {
        params.put("imsi"          , Utility.toParamStr(imsi)               );
        params.put("imei"          , Utility.toParamStr(imei)               );
        params.put("mac"           , Utility.toParamStr(mac)                );
        params.put("token"         , Utility.toParamStr(token)              );
        params.put("aff_code"      , Utility.toParamStr(affcode)            );
        params.put("app_ver"       , Utility.toParamStr(appVersion)         );
        params.put("game_id"       , Utility.toParamStr(gameId)             );
        params.put("device_id"     , deviceId + ""                          );
        params.put("devicename"    , Utility.toParamStr(deviceName)         );
        params.put("carrier"       , Utility.toParamStr(carrier)            );
        params.put("netstate"      , Utility.toParamStr(netstate)           );
        params.put("os"            , Utility.toParamStr(platformOs)         );
        params.put("osver"         , Utility.toParamStr(platformOsVersion)  );
        params.put("android_id"    , Utility.toParamStr(androidId)          );
        params.put("serialno"      , Utility.toParamStr(serialno)           );
        params.put("channel_id"    , Utility.toParamStr(channel_id)         );

        MLog.d(TAG, "wdp--" + params);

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

    /**
     * Joins every entry as key=value in the map's key order, with '&' between entries and no
     * encoding; the counter i only keeps '&' off the first entry. For example, {a=1, b=2} gives
     * "a=1&b=2", an empty map gives "", and a null value is appended as the text null.
     */
    public String getQueryStrings(TreeMap<String, String> params) {
        String str = "";
        Iterator<String> it = params.keySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            if(i != 0) {
                str += '&';
            }
            String key = it.next();
            str += key;
            str += '=';
            str += params.get(key);
            i++;
        }
        return str;
    }
    
    /**
     * All four flags are written every time, so the map always has these keys whatever the state;
     * the same map that was passed in is returned.
     */
    private TreeMap<String, String> buildOAuthParams(State state, TreeMap<String, String> xoauthParams) {
        xoauthParams.put("on_login", state==State.ON_LOGIN? "1" : "");
        xoauthParams.put("on_launch", state==State.ON_LAUNCH? "1" : "");
        xoauthParams.put("on_resume", state==State.ON_RESUME? "1" : "");
        xoauthParams.put("on_game_init", state==State.ON_INIT? "1" : "");
        return xoauthParams;
    }
}
