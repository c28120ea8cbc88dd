/*
 * Builds the parameter string for a login-check request. The constructor copies the token, the
 * network state from Utility.getNetworkState and the device and app values from GlobalVAR. It then
 * builds the query with buildStrParameters, derives str with Utility.buildBase64 and sig from str
 * with Utility.buildMD5. str and sig stay fixed after that; getStr and getSig only return them.
 */
package com.sydelix.account.model;

import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

/**
 * 发送到服务器进行用户登录检查的请求。
 * 
 */
public class SdkChkRequest {

	private static final String TAG = "SdkChkRequest";
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String token = null;

	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;

	/**
	 * Replaced by GlobalVAR.deviceId in the constructor, and appended to the query as plain
	 * decimal text without Utility.toParamStr.
	 */
	private int       deviceId = 0;
	private String deviceName = null;
	private String carrier = null;
	private String netstate = null;
	private String platformOs = null;
	private String platformOsVersion = null;

	private String androidId = null;
	private String serialno = null;

	private String str;
	private String sig;

	public SdkChkRequest(Context context) {

		token = Utility.getToken();
		netstate = Utility.getNetworkState(context);

		imsi = GlobalVAR.imsi;
		imei = GlobalVAR.imei;
		mac = GlobalVAR.mac;
		deviceId = GlobalVAR.deviceId;
		deviceName = GlobalVAR.deviceName;
		carrier = GlobalVAR.carrier;
		platformOs = GlobalVAR.platformOs;
		platformOsVersion = GlobalVAR.platformOsVersion;
		affcode = GlobalVAR.affcode;
		appVersion = GlobalVAR.appVersion;
		gameId = GlobalVAR.gameId;

		androidId = GlobalVAR.androidId;
		serialno  = GlobalVAR.serialno;

		// buildStrParameters runs only after every field is set, since it reads them; calling it
		// earlier would encode the null initial values.
		str = Utility.buildBase64(buildStrParameters());
		sig = Utility.buildMD5(str);
	}


	/**
	 * Uses a fixed hand-written key order, unlike the alphabetical TreeMap order in
	 * SdkChkAndAuthRequest, and has no channel_id. The order matters because sig is derived from
	 * the exact resulting string.
	 */
	public String buildStrParameters() {
		String str = "";
		str += "imsi=";
		str += Utility.toParamStr(imsi);
		str += "&imei=";
		str += Utility.toParamStr(imei);
		str += "&mac=";
		str += Utility.toParamStr(mac);
		str += "&token=";
		str += Utility.toParamStr(token);
		str += "&aff_code=";
		str += Utility.toParamStr(affcode);
		str += "&app_ver=";
		str += Utility.toParamStr(appVersion);
		str += "&game_id=";
		str += Utility.toParamStr(gameId);
		str += "&device_id=";
		str += deviceId;
		str += "&devicename=";
		str += Utility.toParamStr(deviceName);
		str += "&carrier=";
		str += Utility.toParamStr(carrier);
		str += "&netstate=";
		str += Utility.toParamStr(netstate);
		str += "&os=";
		str += Utility.toParamStr(platformOs);
		str += "&osver=";
		str += Utility.toParamStr(platformOsVersion);
		str += "&android_id=";
		str += Utility.toParamStr(androidId);
		str += "&serialno=";
		str += Utility.toParamStr(serialno);

		MLog.d(TAG, "wdp--" + str);
		return str;
	}

	public String getStr() {
		return str;
	}

	public String getSig() {
		return sig;
	}
}
