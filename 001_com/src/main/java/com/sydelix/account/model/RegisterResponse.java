package com.sydelix.account.model;

/**
 * 服务器对注册请求的响应。
 */
public class RegisterResponse extends SdkChkResponse {

	private String errorMsg;

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
