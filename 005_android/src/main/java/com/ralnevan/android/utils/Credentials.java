/*
 * Holds the four OAuth strings behind plain getters and setters; nothing checks or encodes them.
 */
package com.ralnevan.android.utils;

/**
 * OAuth credentials: the application's consumer key and secret and the user's token and secret.
 */
public class Credentials {

	/**
	 * Each field starts as an empty string, so a getter returns null only after its setter was
	 * given null.
	 */
	private String consumerKey = "";
	private String consumerSecret = "";
	private String token = "";
	private String tokenSecret = "";

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
}
