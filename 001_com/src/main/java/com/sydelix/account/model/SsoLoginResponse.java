package com.sydelix.account.model;

/**
 * 服务器对SSO登陆请求的响应。
 */
public class SsoLoginResponse implements BaseType {

	private String sdkChkType;
	private String errorMsg;
	private String token;
	private String userId;
	private String username;
	private String loginId;
	private String loginPassword;

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}
}
