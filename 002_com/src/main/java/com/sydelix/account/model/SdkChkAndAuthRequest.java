/*
 * Builds the signed query string for a check-and-authenticate request made at launch, all inside
 * the constructor. Device and app values are copied from GlobalVAR, together with a token and the
 * network state. They are put in a sorted map, joined as key=value pairs, Base64-encoded through
 * Utility, and then MD5-hashed to give a signature. A second sorted map carries that encoded
 * string, the signature, launch flags, the package name and the SDK type. OAuth completes it with
 * the login credentials to form the final request string. For some affiliate code prefixes,
 * YunUtility values are appended afterwards, and the getters return these results.
 */
package com.sydelix.account.model;

import android.app.Activity;
import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.sydelix.aliyun.YunUtility;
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

public class SdkChkAndAuthRequest {
    private static final String TAG = "SdkChkAndAuthRequest";
    static final String SDK_TYPE = "native-android";
    private Credentials mCredentials;

    private String imsi;
    private String imei;
    private String mac;
    private String token;
    private String netstate;
    private int deviceId;
    private String deviceName;
    private String carrier;
    private String platformOs;
    private String platformOsVersion;
    private String queryStr;
    private String sig;
    private String requestStr;
    private String affcode;
    private String appVersion;
    private String gameId;
    private String androidId = null;
    private String serialno = null;
    private String channel_id = null;

    public SdkChkAndAuthRequest(Context context, String baseUrl) {
        TreeMap<String, String> requestParameters = new TreeMap<String, String>();
        try {
            // If getCredentials throws, only the stack trace is printed and mCredentials stays
            // null, yet it is still passed to oauth.setCredentials below.
            mCredentials = LoginController.getInstance().getCredentials();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        String encodeSdkType = "";
        String encodeBid = "";
        // On failure both values stay empty strings and are sent as such; UTF-8 is a charset every
        // Java runtime must support, so this catch should not run.
        try {
            encodeSdkType = URLEncoder.encode(SDK_TYPE, "UTF-8");
            encodeBid = URLEncoder.encode(context.getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        this.token = Utility.getToken();
        this.netstate = Utility.getNetworkState(context);
        this.imsi = GlobalVAR.imsi;
        this.imei = GlobalVAR.imei;
        this.mac = GlobalVAR.mac;
        this.deviceId = GlobalVAR.deviceId;
        this.deviceName = GlobalVAR.deviceName;
        this.carrier = GlobalVAR.carrier;
        this.platformOs = GlobalVAR.platformOs;
        this.platformOsVersion = GlobalVAR.platformOsVersion;
        this.affcode = GlobalVAR.affcode;
        this.appVersion = GlobalVAR.appVersion;
        this.gameId = GlobalVAR.gameId;
        this.androidId = GlobalVAR.androidId;
        this.serialno = GlobalVAR.serialno;
        this.channel_id = GlobalVAR.channelid;

        // The field assignments above must come first, because buildStrParameters reads these
        // fields and not GlobalVAR.
        buildStrParameters(requestParameters);
        queryStr = getQueryStrings(requestParameters);
        queryStr = Utility.buildBase64(queryStr);
        // The signature is the MD5 of the Base64 text, not of the raw pairs, so the receiver must
        // hash str exactly as sent.
        sig = Utility.buildMD5(queryStr);
        // A fresh map is used so the device pairs travel only inside the encoded str value and not
        // as separate parameters.
        requestParameters = new TreeMap<String, String>();
        requestParameters.put("str", queryStr);
        requestParameters.put("sig", sig);
        requestParameters.put("native", "4");
        String method = "GET";
        OAuth oauth = new OAuth();
        // ON_LAUNCH sets on_launch to "1" and the other three flags to empty strings.
        buildOAuthParams(State.ON_LAUNCH, requestParameters);
        requestParameters.put("SP_SDK_BUNDLE_IDENTIFIER", encodeBid);
        requestParameters.put("SP_SDK_TYPE", encodeSdkType);
        oauth.setCredentials(mCredentials);
        oauth.completeRequest(method, baseUrl, requestParameters);
        requestStr = oauth.getQueryStrings();
        // add alibaba credentials info
        if(affcode.startsWith("234") || affcode.startsWith("252") || affcode.startsWith("273")){
            YunUtility yun = new YunUtility((Activity)context);
            String oauthQuery = requestStr;
            // These pairs are appended after completeRequest, so the OAuth query string does not
            // include them, and their values are concatenated without URL encoding.
            requestStr = requestStr + "&ali_oauth_token=" + yun.getToken() + "&oauth_token_secret=" + yun.getSecret()
                    + "&kp=" + yun.getKp() + "&nickname=" + yun.getNickName() + "&appkey=" + yun.getAppKey()
                    + "&aliyunid=" + yun.getAliyunId();
            // Logs the OAuth string as it was before the extra pairs were added.
            MLog.d("jzf","requestStr==" + oauthQuery);
        }


        // The encoded string is logged in two parts, split at half its length.
        MLog.d(TAG, "_api_sdk_chk_and_auth request(1):" + queryStr.substring(0, queryStr.length() / 2));
        MLog.d(TAG, "_api_sdk_chk_and_auth request(2):" + queryStr.substring(queryStr.length() / 2 + 1, queryStr.length()));
    }

    /**
     * Every value except device_id goes through Utility.toParamStr, while the int device_id is
     * turned into text by concatenation. Because the map is a TreeMap, the later join comes out in
     * alphabetical key order whatever the put order is.
     */
    public void buildStrParameters(TreeMap<String, String> paramsStr) {
        paramsStr.put("imsi", Utility.toParamStr(imsi));
        paramsStr.put("imei", Utility.toParamStr(imei));
        paramsStr.put("mac", Utility.toParamStr(mac));
        paramsStr.put("token", Utility.toParamStr(token));
        paramsStr.put("aff_code", Utility.toParamStr(affcode));
        paramsStr.put("app_ver", Utility.toParamStr(appVersion));
        paramsStr.put("game_id", Utility.toParamStr(gameId));
        paramsStr.put("device_id", deviceId + "");
        paramsStr.put("devicename", Utility.toParamStr(deviceName));
        paramsStr.put("carrier", Utility.toParamStr(carrier));
        paramsStr.put("netstate", Utility.toParamStr(netstate));
        paramsStr.put("os", Utility.toParamStr(platformOs));
        paramsStr.put("osver", Utility.toParamStr(platformOsVersion));
        paramsStr.put("android_id", Utility.toParamStr(androidId));
        paramsStr.put("serialno", Utility.toParamStr(serialno));
        paramsStr.put("channel_id", Utility.toParamStr(channel_id));
        MLog.d(TAG, "wdp--" + paramsStr);
    }

    public String getStr() {
        return queryStr;
    }

    public String getSig() {
        return sig;
    }

    public String getRequestStr() {
        return requestStr;
    }

    /**
     * Joins the entries in the map's key order with '&' between them and no leading separator,
     * without encoding the values; for example, {a=1, b=2} gives "a=1&b=2", and an empty map gives
     * "".
     */
    public String getQueryStrings(final TreeMap<String, String> params) {
        String str = "";
        int j = 0;
        Iterator<String> iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            if (j != 0) {
                str = str + "&";
            }
            final String key = iterator.next();
            str = str + key + "=" + params.get(key);
            ++j;
        }
        return str;
    }

    private enum State {
        DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
    };

    /**
     * All four keys are always written: the one matching the state gets "1" and the rest get "",
     * while DEFAULT leaves all four empty. The same map passed in is returned.
     */
    private TreeMap<String, String> buildOAuthParams(State state, TreeMap<String, String> xoauthParams) {
        xoauthParams.put("on_login", state == State.ON_LOGIN ? "1" : "");
        xoauthParams.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
        xoauthParams.put("on_resume", state == State.ON_RESUME ? "1" : "");
        xoauthParams.put("on_game_init", state == State.ON_INIT ? "1" : "");
        return xoauthParams;
    }
}
