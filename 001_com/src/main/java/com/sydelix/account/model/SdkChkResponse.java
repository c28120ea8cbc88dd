/*
 * Holds the server's reply to a login check. sdkChkType names the next step, with the TYPE_
 * constants as its known values. The other fields carry the account data, the view and button
 * URLs, and the SMS number and text that go with those steps. Only isModified has logic; every
 * other member is a plain get/set pair.
 */
package com.sydelix.account.model;

/**
 * 在服务器对登录请求的响应。
 * 
 * 
 */
public class SdkChkResponse implements BaseType {

	public static final String TYPE_PLEASE_REGIST = "please_regist";

	public static final String TYPE_TUTORIAL_LOGIN = "tutorial_login";

	public static final String TYPE_LOGIN_COMPLETE = "login_complete";

	public static final String TYPE_PLEASE_LOGIN = "please_login";

	public static final String TYPE_LOGIN_SSO = "sso_login";

	/**
	 * 调用充值view
	 */
	public static final String TYPE_VIEW_URL = "view_url";

	/**
	 * 调用充值SMS
	 */
	public static final String TYPE_BTN_URL = "btn_url";

	public static final String TYPE_PLEASE_LOGIN_VIEW = "please_login_view";

	/**
	 * please_regist ：显示游戏注册页面，继续后转到please_reply please_login_sso 与步骤A
	 * ：6-5相同，SSO用户登录的情况下：1.将SSO情报发往会员ID服务器。 please_login_view ：显示登录画面 view_url
	 * ：游戏外部url turoial_login ：显示教程画面，继续后，转到步骤A ：5-8 login_complete
	 * ：显示游戏欢迎画面，继续后，转到步骤A ：5-8
	 */
	private String sdkChkType = null;
	private String token = null;
	private String userId = null;
	private String username = null;
	private String loginId = null;
	private String loginPassword = null;

	/**
	 * 1：强制变更 0：不需要变更
	 */
	private String changeFlag = "1";

	private String btnURL = null;
	private String viewURL = null;
	/**
	 * smsSp and smsCnt are reached through getSMSPhoneNumber, getSMSContent and their setters, not
	 * through accessors named after the fields.
	 */
	private String smsSp = null;
	private String smsCnt = null;

	public SdkChkResponse() {
	}

	public String getBtnURL() {
		return btnURL;
	}

	public void setBtnURL(String btnURL) {
		this.btnURL = btnURL;
	}

	public String getViewURL() {
		return viewURL;
	}

	public void setViewURL(String viewURL) {
		this.viewURL = viewURL;
	}

	public String getSMSPhoneNumber() {
		return smsSp;
	}

	public void setSMSPhoneNumber(String sp) {
		this.smsSp = sp;
	}

	public String getSMSContent() {
		return smsCnt;
	}

	public void setSMSContent(String cnt) {
		this.smsCnt = cnt;
	}

	public String getSdkChkType() {
		return sdkChkType;
	}

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	/**
	 * 1：强制变更 0：不需要变更
	 */
	public boolean isModified() {
		// Defaults to true and turns false only when the trimmed flag equals "0": null gives true,
		// " 0 " gives false, and "1", "2" or "" all give true.
		boolean isModified = true;
		if (this.changeFlag != null && "0".equals(this.changeFlag.trim())) {
			isModified = false;
		}
		return isModified;
	}

	public void setChangeFlag(String changeFlag) {
		this.changeFlag = changeFlag;
	}


}
