/*
 * Collects the fields of a login-check request. The constructor copies the token from
 * Utility.getToken and the device and app values from GlobalVAR, and the caller then sets the
 * login id and password. Every getter passes its field through Utility.toParamStr, so callers read
 * that form rather than the raw value.
 */
package com.sydelix.account.model;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;

/**
 * 发送到服务器进行用户登录检查的请求。
 * 
 */
public class NormalLoginRequest {

	private String loginId = null;
	private String LoginPassword = null;
	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String token = null;

	public NormalLoginRequest() {

		// Values are read once here, so later changes to GlobalVAR or to the token are not seen by
		// this instance.
		token = Utility.getToken();

		imsi = GlobalVAR.imsi;
		imei = GlobalVAR.imei;
		mac = GlobalVAR.mac;
		affcode = GlobalVAR.affcode; 
		appVersion = GlobalVAR.appVersion;
		gameId = GlobalVAR.gameId;
	}

	public String getLoginId() {
		return Utility.toParamStr(loginId);
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginPassword() {
		return Utility.toParamStr(LoginPassword);
	}

	public void setLoginPassword(String loginPassword) {
		LoginPassword = loginPassword;
	}

	public String getAffcode() {
		return Utility.toParamStr(affcode);
	}

	public String getAppVersion() {
		return Utility.toParamStr(appVersion);
	}

	public String getGameId() {
		return Utility.toParamStr(gameId);
	}

	public String getImsi() {
		return Utility.toParamStr(imsi);
	}

	public String getImei() {
		return Utility.toParamStr(imei);
	}

	public String getMac() {
		return Utility.toParamStr(mac);
	}

	public String getToken() {
		return Utility.toParamStr(token);
	}
}
