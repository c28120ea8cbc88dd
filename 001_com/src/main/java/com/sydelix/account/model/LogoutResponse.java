/*
 * Holds the server's reply to a logout request as one string, sdkChkType, whose known values are
 * the two constants logout_complete and logout_fail.
 */
package com.sydelix.account.model;

/**
 * 服务器端对登出请求的响应。
 * 
 * 
 */
public class LogoutResponse implements BaseType {

	public static final String LOGOUT_COMPLETE = "logout_complete";
	public static final String LOGOUT_FAIL = "logout_fail";

	/**
	 * logout_fail ：提示下文字string，继续
	 */
	private String sdkChkType = null;

	public LogoutResponse() {
	}

	public String getSdkChkType() {
		return sdkChkType;
	}

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

}
