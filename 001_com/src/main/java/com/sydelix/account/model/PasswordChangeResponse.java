/*
 * Holds the server's reply to a password change: sdkChkType, whose known values are PSCHG_SUCC and
 * PSCHG_FAIL, and errorMsg, which carries the text to show on failure.
 */
package com.sydelix.account.model;

/**
 * 服务器端对密码变更请求的响应。
 * 
 */
public class PasswordChangeResponse implements BaseType {

	public static final String PSCHG_SUCC = "pschg_succ"; // 口令变更完毕，继续，结束
	public static final String PSCHG_FAIL = "pschg_fail";// 口令变更失败，继续，结束

	private String sdkChkType = null;
	private String errorMsg  =null; //  错误提示语string

	public PasswordChangeResponse() {
	}

	public String getSdkChkType() {
		return sdkChkType;
	}

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}



}
