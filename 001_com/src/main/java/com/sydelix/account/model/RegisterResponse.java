package com.sydelix.account.model;

/**
 * 服务器对注册请求的响应。
 */
public class RegisterResponse implements BaseType {

	private String sdkChkType;
	private String token;
	private String userId;
	private String username;
	private String errorMsg;
	private String loginId;

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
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

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
}
