/*
 * Builds the parameters of a password-change request as one query string. It passes that string
 * through Utility.buildBase64 into str and through Utility.buildMD5 into sig. Both are computed on
 * the first call to getStr or getSig and then kept.
 */
package com.sydelix.account.model;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

/**
 * 发送到服务器进行密码变更的请求。
 * 
 */
public class PasswordChangeRequest {

	
	private static final String TAG = "PasswordChangeRequest";
	private String imsi = null;
	private String imei = null;
	private String mac = null;

	private String loginName = null;

	private String str = null;
	private String sig = null;

	public PasswordChangeRequest() {

		imsi = GlobalVAR.imsi;
		imei = GlobalVAR.imei;
		mac = GlobalVAR.mac;
	}

	/**
	 * Keys go in the fixed order imsi, imei, mac, login_name, and each value goes through
	 * Utility.toParamStr.
	 */
	public String buildStrParameters() {
		String str = "";
		str += "imsi=";
		str += Utility.toParamStr(imsi);
		str += "&imei=";
		str += Utility.toParamStr(imei);
		str += "&mac=";
		str += Utility.toParamStr(mac);
		str += "&login_name=";
		str += Utility.toParamStr(loginName);

		MLog.d(TAG, "wdp--" + str);
		return str;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getStr() {
		// The null check builds str and sig together once, so setLoginName must be called before
		// either getter; a later name is not picked up.
		if (str == null) {
			str = Utility.buildBase64(buildStrParameters());
			sig = Utility.buildMD5(str);
		}
		return str;
	}

	public String getSig() {

		if (str == null) {
			str = Utility.buildBase64(buildStrParameters());
			sig = Utility.buildMD5(str);
		}
		return sig;
	}
}
