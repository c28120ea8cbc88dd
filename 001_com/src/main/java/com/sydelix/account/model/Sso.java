/*
 * Holds single sign-on data as token, userId and username, and converts it to and from one
 * "token;userId;username" string through toString and initialSso.
 */
package com.sydelix.account.model;

/**
 * SSO信息
 * 
 */
public class Sso {

	private String token = null;
	private String userId = null;
	private String username = null;

	public Sso() {
	}

	public Sso(String token, String userId, String username) {
		this.token = token;
		this.userId = userId;
		this.username = username;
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
	
	/**
	 * 从"token;userId;username"格式的字符串初始化SSO信息
	 */
	public void initialSso(String ssoStr) {
		if(ssoStr == null) {
			return;
		}
		// split drops trailing empty fields, so "t;u;" gives two parts and is ignored, as are
		// "a;b;c;d" and null; only exactly three parts replace all fields at once, and otherwise
		// nothing changes.
		String[] strArry = ssoStr.split(";");
		if(strArry.length == 3) {
			this.token = strArry[0];
			this.userId = strArry[1];
			this.username = strArry[2];
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// A null field is written as an empty string so both separators are always present; token
		// "t" with the other two fields null gives "t;;".
		if (this.token == null)
			buffer.append("");
		else
			buffer.append(this.token);
		buffer.append(";");
		if (this.userId == null)
			buffer.append("");
		else
			buffer.append(this.userId);
		buffer.append(";");
		if (this.username == null)
			buffer.append("");
		else
			buffer.append(this.username);

		return buffer.toString();
	}

}
