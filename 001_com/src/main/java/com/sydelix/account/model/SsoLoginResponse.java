package com.sydelix.account.model;

/**
 * 服务器对SSO登陆请求的响应。
 */
public class SsoLoginResponse extends SdkChkResponse {

	private String errorMsg;

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
