package com.sydelix.account.model;

/**
 * 服务器对普通登陆请求的响应。
 */
public class NormalLoginResponse extends SdkChkResponse {

	private String errorMsg;

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
