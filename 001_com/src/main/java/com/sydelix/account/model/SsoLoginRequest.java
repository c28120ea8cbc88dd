/*
 * Builds the signed parameter payload for a single sign-on login request, capturing every value
 * once in the constructor. The stored token and the device and app values from GlobalVAR are
 * copied into fields, joined into a query string by buildStrParameters, Base64-encoded, and signed
 * with the first 16 characters of the MD5 of that Base64 text. getStr and getSig only return these
 * fixed results, so later GlobalVAR changes need a new instance.
 */
package com.sydelix.account.model;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

public class SsoLoginRequest {

    private static final String TAG = "SdkChkRequest";

    private String imsi = null;
    private String imei = null;
    private String mac = null;
    private String token = null;

    private String affcode = null;
    private String appVersion = null;
    private String gameId = null;
    private int deviceId = 0;

    private String base64Params = null;
    private String sig = null;

    /**
     * Fields must be filled before buildStrParameters runs, since it reads them, and sig must
     * follow base64Params because it hashes that text.
     */
    public SsoLoginRequest() {

        token = Utility.getToken();

        imsi = GlobalVAR.imsi;
        imei = GlobalVAR.imei;
        mac = GlobalVAR.mac;
        deviceId = GlobalVAR.deviceId;

        affcode = GlobalVAR.affcode;
        appVersion = GlobalVAR.appVersion;
        gameId = GlobalVAR.gameId;

        base64Params = Utility.buildBase64(buildStrParameters());
        sig = Utility.buildMD5(base64Params);
    }

    /**
     * Null values become empty strings, so every key is always present, e.g. a null mac yields
     * "&mac=&token=".
     */
    public String buildStrParameters() {
        String paramsStr = "";
        paramsStr += "imsi=";
        paramsStr += Utility.toParamStr(imsi);
        paramsStr += "&imei=";
        paramsStr += Utility.toParamStr(imei);
        paramsStr += "&mac=";
        paramsStr += Utility.toParamStr(mac);
        paramsStr += "&token=";
        paramsStr += Utility.toParamStr(token);
        paramsStr += "&aff_code=";
        paramsStr += Utility.toParamStr(affcode);
        paramsStr += "&app_ver=";
        paramsStr += Utility.toParamStr(appVersion);
        paramsStr += "&game_id=";
        paramsStr += Utility.toParamStr(gameId);
        paramsStr += "&device_id=";
        paramsStr += Utility.toParamStr(getDeviceIdStr());
        // the token is masked so it never reaches the log
        MLog.d(TAG, "wdp--" + paramsStr.replace("&token=" + Utility.toParamStr(token), "&token=***"));
        return paramsStr;
    }

    public String getStr() {
        return base64Params;
    }

    public String getSig() {
        return sig;
    }

    public String getDeviceIdStr() {
        return String.valueOf(deviceId);
    }
}
